/*
 * Runs a camera preview into a SurfaceView and delivers frames through a buffered preview
 * callback. Callers set the facing, preferred size, frame rate, image format, display view and
 * callback, then call start, which opens the camera, picks the closest supported settings, orients
 * the display, starts the preview and reads back the settings actually applied, so the getters
 * report real values. An orientation listener reapplies display orientation while started, and
 * stop releases the camera so that start can run again.
 */
package com.dravovio.eva.client.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dravovio.eva.client.SipApplication;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview {

    @SuppressWarnings("deprecation")
    final private static String THIS_CLASS = CameraPreview.class.getSimpleName();
    /**
     * Model flags that setupParams uses to exclude specific preview sizes on these two devices.
     */
    final private static boolean HACK_GALAXY_NEXUS = "Galaxy Nexus".equalsIgnoreCase(Build.MODEL);
    final private static boolean HACK_GALAXY_S4 = "GT-I9500".equalsIgnoreCase(Build.MODEL);

    final private Display mDisplay;
    /**
     * Reused info object: openCamera fills it for the opened camera, and setupDisplayOrientation
     * reads its facing and mounting orientation.
     */
    final private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private Camera mCamera;
    private OrientationEventListener mOrientationEventListener;
    private PreviewCallback mPreviewCallback;
    private SurfaceView mSurfaceView;
    private int mBufferSize;
    /**
     * Requested rate until start; retrieveParams then replaces it with the rate the camera
     * reports.
     */
    private float mFrameRate;
    private int mFacing = CameraInfo.CAMERA_FACING_FRONT;
    private int mHeight;
    private int mWidth;
    /**
     * Keep the requested size after retrieveParams overwrites mWidth and mHeight, so a later start
     * selects against the original request.
     */
    private int mHeightPrefered;
    private int mWidthPrefered;
    private int mImageFormat;
    /**
     * Holds a Surface.ROTATION_* constant, not degrees.
     */
    private int mRotation;
    /**
     * Set only when start completes with a positive preview size; cleared by stop.
     */
    private boolean mStarted;

    public CameraPreview() {
        final Context context = SipApplication.getAppContext();

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();

        mOrientationEventListener = new OrientationEventListener(context,
                SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                final int rotation = mDisplay.getRotation();
                // Reacts only when the display rotation constant changes, not on every sensor
                // reading; mRotation is updated even while stopped, and start re-reads it anyway.
                if (mRotation != rotation) {
                    Log.v(THIS_CLASS, String.format("Orientation (listener): %d, rotation: %d",
                            orientation, rotation));
                    mRotation = rotation;

                    if (mStarted) {
                        // From API level 14 setDisplayOrientation may be called on a running
                        // preview; before that the preview is stopped, reoriented, given its
                        // callback again and restarted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            setupDisplayOrientation();
                        } else {
                            Log.i(THIS_CLASS, "Orientation: restart camera preview.");

                            mCamera.stopPreview();

                            setupDisplayOrientation();
                            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
                            mCamera.startPreview();
                        }
                    }
                }
            }
        };
    }

    public void addCallbackBuffer(byte[] buffer) {
        // Frames from setPreviewCallbackWithBuffer arrive only in buffers queued here, which
        // getBufferSize sizes; needs an open camera, so only between start and stop.
        mCamera.addCallbackBuffer(buffer);
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public int getFacing() {
        return mFacing;
    }

    public float getFrameRate() {
        return mFrameRate;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getImageFormat() {
        return mImageFormat;
    }

    public int getRotation() {
        return mRotation;
    }

    public Turn getTurn() {
        final Turn turn;
        if (isFront()) {
            // Front camera: rotation 0 gives LEFT, 90 NONE, 180 RIGHT, anything else OVER; the
            // back camera swaps LEFT and RIGHT, and 90 gives NONE for both.
            switch (mRotation) {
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
            switch (mRotation) {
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

    public int getWidth() {
        return mWidth;
    }

    public boolean isFront() {
        return mFacing == CameraInfo.CAMERA_FACING_FRONT;
    }

    @SuppressWarnings("deprecation")
    private void openCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        // The first index with the wanted facing that opens wins. If none opens, mCamera keeps its
        // prior value (null before start or after stop), which start reports as failure.
        for (int index = 0; index < numberOfCameras; index++) {
            Camera.getCameraInfo(index, mCameraInfo);
            if (mCameraInfo.facing != mFacing) {
                continue;
            }

            try {
                mCamera = Camera.open(index);
                break;
            } catch (RuntimeException e) {
                Log.e(THIS_CLASS, String.format("Camera #%d failed to open", index), e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void retrieveParams() {
        // Runs after startPreview to read back what the camera accepted; each value differing from
        // the request is overwritten and logged.
        final Camera.Parameters params = mCamera.getParameters();

        final int previewFrameRate = params.getPreviewFrameRate();
        // The int rate is compared with the float request: a request of 25.0 with the camera at 24
        // resets mFrameRate to 24.0.
        if (previewFrameRate != mFrameRate) {
            mFrameRate = previewFrameRate;
            Log.w(THIS_CLASS, String.format("Reset camera preview frame rate to %f", mFrameRate));
        }

        final Camera.Size previewSize = params.getPreviewSize();
        if (previewSize.height != mHeight || previewSize.width != mWidth) {
            mHeight = previewSize.height;
            mWidth = previewSize.width;
            Log.w(THIS_CLASS,
                    String.format("Reset camera preview size to %dx%d", mWidth, mHeight));
        }

        final int previewFormat = params.getPreviewFormat();
        if (previewFormat != mImageFormat) {
            mImageFormat = previewFormat;
            Log.w(THIS_CLASS, String.format("Reset camera preview format to %d", mImageFormat));
        }

        // Computed from the read-back format and size, so the buffer size follows the frames
        // actually produced.
        mBufferSize = Util.calcBufferSize(mImageFormat, mWidth, mHeight);
    }

    public void setDisplay(SurfaceView value) {
        // Must be set before start and stop, which both use it.
        mSurfaceView = value;
    }

    public void setFacing(int value) {
        mFacing = value;
    }

    public void setFrameRate(float value) {
        mFrameRate = value;
    }

    public void setHeight(int value) {
        // Also records the preferred height that setupParams chooses against.
        mHeight = value;
        mHeightPrefered = value;
    }

    public void setImageFormat(int value) {
        mImageFormat = value;
    }

    public void setPreviewCallback(PreviewCallback value) {
        mPreviewCallback = value;
    }

    public void setWidth(int value) {
        mWidth = value;
        mWidthPrefered = value;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setupDisplayOrientation() {
        final int rotation;
        // Maps the Surface constant to degrees; an unknown value falls back to 0.
        switch (mRotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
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
        final int degrees = mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT ? (360 - (mCameraInfo.orientation
                + rotation)
                % 360) % 360
                : (mCameraInfo.orientation - rotation + 360) % 360;

        // Worked case: a front camera mounted at 270 with display rotation 90 gives (270+90)%360 =
        // 0, then (360-0)%360 = 0; a back camera mounted at 90 with rotation 270 gives
        // (90-270+360)%360 = 180.
        mCamera.setDisplayOrientation(degrees);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setupParams() {
        final Camera.Parameters params = mCamera.getParameters();

        final List<Integer> supportedPreviewFormats = params.getSupportedPreviewFormats();
        // The requested format is applied only if listed as supported; otherwise the camera's own
        // format stays, and retrieveParams adopts it.
        if (supportedPreviewFormats != null) {
            for (Integer item : supportedPreviewFormats) {
                if (item != mImageFormat) {
                    continue;
                }

                Log.i(THIS_CLASS, String.format("Set camera preview format to %d.", mImageFormat));
                params.setPreviewFormat(mImageFormat);
                break;
            }
        }

        final List<Integer> supportedPreviewFrameRates = params.getSupportedPreviewFrameRates();
        if (supportedPreviewFrameRates != null) {
            // Sorts the returned list ascending in place, so the loop below ends on the highest
            // acceptable rate.
            Collections.sort(supportedPreviewFrameRates, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    int result = lhs - rhs;

                    return result;
                }
            });

            Integer item = null;
            // The first rate is always taken and later ones only if not above the request:
            // supported [15, 24, 30] with a request of 25 gives 24, and a request of 10 gives 15.
            // An empty list sets nothing.
            for (Integer curr : supportedPreviewFrameRates) {
                if (item != null && curr > mFrameRate) {
                    continue;
                }

                item = curr;
            }

            if (item != null) {
                Log.i(THIS_CLASS, String.format("Set camera preview frame rate to %d", item));
                params.setPreviewFrameRate(item);
            }
        }

        final List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        if (supportedPreviewSizes != null) {
            // Ascending by width, then height, so the selection loop ends on the widest size that
            // fits.
            Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    int result = lhs.width - rhs.width;
                    if (result == 0) {
                        result = lhs.height - rhs.height;
                    }

                    return result;
                }
            });

            Camera.Size item = null;
            for (Camera.Size curr : supportedPreviewSizes) {
                // Keeps only sizes whose dimensions are both multiples of 16: 360/16*16 = 352, so
                // a 480x360 size is skipped.
                if ((curr.width / 16 * 16) != curr.width || (curr.height / 16 * 16) != curr.height) {
                    continue;
                }

                // Model-specific exclusions: two sizes on the first model, and six sizes on the
                // second, only for its back camera.
                if (HACK_GALAXY_NEXUS) {
                    if ((curr.width == 176 && curr.height == 144)
                            || (curr.width == 320 && curr.height == 240)) {
                        continue;
                    }
                }

                if (HACK_GALAXY_S4 && mFacing == CameraInfo.CAMERA_FACING_BACK) {
                    if ((curr.width == 176 && curr.height == 144)
                            || (curr.width == 528 && curr.height == 432)
                            || (curr.width == 1056 && curr.height == 864)
                            || (curr.width == 352 && curr.height == 288)
                            || (curr.width == 1008 && curr.height == 566)
                            || (curr.width == 1024 && curr.height == 768)
                    ) {
                        continue;
                    }
                }

                // Same first-taken rule: result is the last sorted size within the preferred box,
                // else the smallest eligible. Preferred 640x480 with eligible 320x240, 640x480 and
                // 1280x720 gives 640x480; with no preferred size set (0x0) only the first eligible
                // size is kept.
                if (item == null || (curr.width <= mWidthPrefered && curr.height <= mHeightPrefered)) {
                    item = curr;
                }
            }

            if (item != null) {
                Log.i(THIS_CLASS,
                        String.format("Set camera preview size to %dx%d", item.width, item.height));
                params.setPreviewSize(item.width, item.height);
            } else {
                // No size passed the filters, so the camera keeps its current preview size.
                Log.e(THIS_CLASS, "Can not set camera preview size");
            }
        }

        // Video stabilization needs API level 15.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (params.isVideoStabilizationSupported()) {
                Log.i(THIS_CLASS, "Set camera video stabilization enabled.");
                params.setVideoStabilization(true);
            }
        }

        params.setRecordingHint(true);

        // All parameter changes are applied in this one call.
        mCamera.setParameters(params);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void start() throws IOException {
        // Calling start while already started does nothing.
        if (mStarted) {
            return;
        }

        openCamera();
        if (mCamera == null) {
            throw new IOException("No camera of the requested facing could be opened");
        }

        // The preview is stopped before the parameters change, because preview size should only be
        // changed while the preview is stopped.
        mCamera.stopPreview();
        setupParams();

        mOrientationEventListener.enable();

        // Read now, because the listener only reacts to later changes.
        mRotation = mDisplay.getRotation();

        setupDisplayOrientation();

        // Needs setDisplay to have been called; the preview callback comes from
        // setPreviewCallback.
        mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
        mCamera.startPreview();

        // Must follow startPreview so the size used for layout and getBufferSize is what the
        // camera chose.
        retrieveParams();

        // If the read-back size is not positive, start returns with mStarted still false while the
        // camera stays open and previewing; stop still releases it, since it checks mCamera.
        if (mWidth > 0 && mHeight > 0) {
            // Runs on the view's thread. With a 640x480 preview (ratio 1.333): in portrait with
            // screen height 1920 the view gets height 384 and width 288; in landscape with screen
            // width 1920 it gets width 384 and height 288.
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics metrics = new DisplayMetrics();
                    mDisplay.getMetrics(metrics);

                    float ratio = (float) mWidth / (float) mHeight;

                    ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();

                    int orientation = SipApplication.getAppContext().getResources()
                            .getConfiguration().orientation;

                    if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        int height = metrics.heightPixels;
                        params.height = height / 5;
                        params.width = (int) ((float) params.height / ratio);
                    } else {
                        int width = metrics.widthPixels;
                        params.width = width / 5;
                        params.height = (int) ((float) params.width / ratio);
                    }

                    mSurfaceView.setLayoutParams(params);
                }
            });

            Util.Surface.show(mSurfaceView);
        } else {
            return;
        }

        mStarted = true;
    }

    @SuppressWarnings("deprecation")
    public void stop() {
        // Lets stop run before start or twice without effect.
        if (mCamera == null) {
            return;
        }

        Util.Surface.hide(mSurfaceView);
        mOrientationEventListener.disable();

        // The callback is cleared first so no more frames reach it while the preview shuts down.
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.stopPreview();
        mCamera.release();
        // Nulling the field lets the next start open a camera afresh.
        mCamera = null;

        mStarted = false;
    }
}
