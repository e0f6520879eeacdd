package com.dravovio.eva.client.video;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.dravovio.eva.client.SipApplication;

/**
 * The camera preview state VideoRecorder configures and PreviewProcessor reads. Width and height
 * are requests only: VideoRecorder.start overwrites them with what the camera applied, and keeps
 * the requested values as target bounds.
 */
public final class CameraController {

    private static final String THIS_CLASS = "CameraPreview";
    /**
     * These model flags only gate the extra preview-size exclusions in VideoRecorder.start.
     */
    static final boolean isGalaxyNexus = "Galaxy Nexus".equalsIgnoreCase(Build.MODEL);
    static final boolean isGalaxyS4 = "GT-I9500".equalsIgnoreCase(Build.MODEL);

    final Display display;
    final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera camera;
    final OrientationEventListener orientationListener;
    PreviewCallback previewCallback;
    SurfaceView surfaceView;
    /**
     * The frame size in bytes.
     */
    int frameSize;
    public float frameRate;
    int facing = CameraInfo.CAMERA_FACING_FRONT;
    public int previewHeight;
    public int previewWidth;
    int targetHeight;
    int targetWidth;
    /**
     * The preview image format.
     */
    int previewFormat;
    int displayRotation;
    boolean previewRunning;

    public CameraController() {
        final Context context = SipApplication.getAppContext();

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        orientationListener = new OrientationEventListener(context,
                SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Only a change in display rotation triggers work; the raw sensor angle on its own
                // does not reconfigure the camera.
                final int rotation = display.getRotation();
                if (displayRotation != rotation) {
                    Log.v(THIS_CLASS, String.format("Orientation (listener): %d, rotation: %d",
                            orientation, rotation));
                    displayRotation = rotation;

                    if (previewRunning) {
                        applyDisplayOrientation();
                    }
                }
            }
        };
    }

    /**
     * The camera must be open. camera is null before start and after release.
     */
    public void addCallbackBuffer(byte[] buffer) {
        camera.addCallbackBuffer(buffer);
    }

    /**
     * Maps display rotation to the turn to apply to frames, in opposite directions for front and
     * back cameras. For example, ROTATION_0 gives LEFT for front and RIGHT for back. ROTATION_270
     * and any other value fall to the default.
     */
    public Turn getOrientation() {
        final Turn turn;
        if (isFrontCamera()) {
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    turn = Turn.LEFT;
                    break;
                case Surface.ROTATION_90:
                    turn = Turn.NONE;
                    break;
                case Surface.ROTATION_180:
                    turn = Turn.RIGHT;
                    break;
                default:
                    turn = Turn.OVER;
                    break;
            }
        } else {
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    turn = Turn.RIGHT;
                    break;
                case Surface.ROTATION_90:
                    turn = Turn.NONE;
                    break;
                case Surface.ROTATION_180:
                    turn = Turn.LEFT;
                    break;
                default:
                    turn = Turn.OVER;
                    break;
            }
        }
        return turn;
    }

    /**
     * True for the front camera.
     */
    public boolean isFrontCamera() {
        return facing == CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The target copy survives the overwrite in VideoRecorder.start and bounds the size chosen
     * there.
     */
    public void setPreviewHeight(int value) {
        previewHeight = value;
        targetHeight = value;
    }

    public void setPreviewWidth(int value) {
        previewWidth = value;
        targetWidth = value;
    }

    void applyDisplayOrientation() {
        final int rotation;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
        }

        // Front camera output is mirrored, so its rotation is compensated the other way
        final int degrees = cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (cameraInfo.orientation + rotation) % 360) % 360
                : (cameraInfo.orientation - rotation + 360) % 360;

        camera.setDisplayOrientation(degrees);
    }
}
