package com.dravovio.eva.client.video;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.dravovio.eva.client.SipApplication;

/**
 * Sizes the preview view to a fifth of the screen along one axis, scaled by the preview ratio.
 * For example, with a 640x480 preview, portrait and heightPixels 1920, the view is 384 high and
 * 288 wide.
 */
final class PreviewSizer implements Runnable {
    private final CameraController camera;

    PreviewSizer(CameraController camera) {
        this.camera = camera;
    }

    @Override
    public void run() {
        DisplayMetrics metrics = new DisplayMetrics();
        camera.display.getMetrics(metrics);

        float ratio = (float) camera.previewWidth / (float) camera.previewHeight;

        ViewGroup.LayoutParams params = camera.surfaceView.getLayoutParams();

        int orientation = SipApplication.getAppContext().getResources()
                .getConfiguration().orientation;

        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            params.height = metrics.heightPixels / 5;
            params.width = (int) ((float) params.height / ratio);
        } else {
            params.width = metrics.widthPixels / 5;
            params.height = (int) ((float) params.width / ratio);
        }

        camera.surfaceView.setLayoutParams(params);
    }
}
