package com.dravovio.eva.client.video;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Sorts preview sizes by width, then height, so later eligible sizes are wider.
 */
final class SizeComparator implements Comparator<Camera.Size> {
    SizeComparator(CameraController camera) {
    }

    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        int result = lhs.width - rhs.width;
        if (result == 0) {
            result = lhs.height - rhs.height;
        }
        return result;
    }
}
