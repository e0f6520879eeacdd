/*
 * Opens the first camera with the requested CameraInfo facing, trying matching cameras in index
 * order. Returns null when none matches or every matching one fails; openBack and openFront pass
 * the two standard facings.
 */
package com.dravovio.eva.client.video;

import android.hardware.Camera;
import android.util.Log;

public final class CameraHelper {
    private static final String THIS_CLASS = CameraHelper.class.getSimpleName();

    private CameraHelper() {
    }

    public static Camera open(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int index = 0; index < numberOfCameras; index++) {
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing != facing) {
                continue;
            }

            try {
                return Camera.open(index);
            } catch (RuntimeException e) {
                // A camera that fails to open is logged and skipped, so the next matching index is
                // tried.
                Log.e(THIS_CLASS, String.format("Camera #%d failed to open", index), e);
            }
        }
        return null;
    }

    public static Camera openBack() {
        return open(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Camera openFront() {
        return open(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
}
