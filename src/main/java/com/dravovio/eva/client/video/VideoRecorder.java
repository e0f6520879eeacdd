/*
 * Captures camera preview frames, encodes them to H.264 and streams the packets to a FrameSink.
 * start proceeds only when enabled, a preview SurfaceView with a valid surface is attached and no
 * worker threads exist; it configures the camera if its preview isn't running, then starts the
 * encoder, a PreviewProcessor installed as the camera's preview callback, and a VideoProcessor
 * that packetizes encoder output into the sink. release undoes this: worker threads, then encoder,
 * then camera. Surface callbacks tie the pipeline to the surface's lifetime, and the lifecycle
 * methods are synchronized so these steps never interleave.
 */
package com.dravovio.eva.client.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravovio.eva.client.FrameSink;
import com.dravovio.eva.client.ThreadUtils;

import java.util.Collections;
import java.util.List;

public final class VideoRecorder implements SurfaceHolder.Callback {
    /**
     * Holds the camera state used across start and release: the open camera, requested facing,
     * frame rate, sizes and format, several of which start overwrites with what the camera
     * reports.
     */
    public final CameraController cameraPreview;
    /**
     * Must be assigned before start or restart; start configures it from the camera's actual rate
     * and size.
     */
    public VideoEncoder encoder;
    /**
     * Set by enable and cleared by disable; start does nothing while it is false, even when
     * surface events call it.
     */
    public boolean enabled;
    /**
     * Applied to the encoder on every start and restart.
     */
    public int bitrate;

    /**
     * Non-null only while capture runs; start requires both processors to be null, so a second
     * start does nothing until release.
     */
    private PreviewProcessor previewProcessor;
    private SurfaceView preview;
    private final FrameSink sink;
    private VideoProcessor videoProcessor;

    public VideoRecorder(FrameSink sink) {
        this.cameraPreview = new CameraController();
        // previewFormat serves as the requested preview format: it is checked against supported
        // formats and later overwritten with the one the camera reports.
        this.cameraPreview.previewFormat = ImageFormat.NV21;
        this.sink = sink;
    }

    /**
     * Changes the bitrate without touching threads or camera; the encoder is prepared again only
     * while capture is running.
     */
    public synchronized void restart() {
        this.encoder.setBitrate(this.bitrate);
        if (this.enabled && this.previewProcessor != null && this.videoProcessor != null) {
            try {
                this.encoder.prepare();
            } catch (Exception e) {
                Log.e("VideoRecorder", "Restart failed", e);
            }
        }
    }

    /**
     * Stored as the requested rate; used the next time start sets up the camera, which may replace
     * it with the rate the camera picks.
     */
    public final void setFrameRate(float rate) {
        this.cameraPreview.frameRate = rate;
    }

    public final void setPreviewHeight(int height) {
        this.cameraPreview.setPreviewHeight(height);
    }

    /**
     * Moves the callback from the old view to the new one, releasing the pipeline first. If the
     * new surface isn't valid yet, start does nothing and surfaceCreated starts it later; passing
     * null just stops capture.
     */
    public final synchronized void setPreview(SurfaceView preview) {
        if (this.preview != null) {
            this.preview.getHolder().removeCallback(this);
            release();
        }
        this.preview = preview;
        if (this.preview != null) {
            this.preview.getHolder().addCallback(this);
            start();
        }
    }

    /**
     * enabled is set first so start can pass its guard.
     */
    public synchronized void enable() {
        this.enabled = true;
        start();
    }

    public final void setPreviewWidth(int width) {
        this.cameraPreview.setPreviewWidth(width);
    }

    public synchronized void start() {
        try {
            if (this.enabled && this.previewProcessor == null && this.videoProcessor == null &&
                    this.preview != null) {
                SurfaceHolder holder = this.preview.getHolder();
                if (holder != null) {
                    Surface surface = holder.getSurface();
                    // If the surface isn't ready, nothing is created, and surfaceCreated calls
                    // start again later.
                    if (surface != null && surface.isValid()) {
                        // Built before the camera so it can be installed as the preview callback
                        // below.
                        this.previewProcessor = new PreviewProcessor(this.cameraPreview, this.encoder);
                        this.cameraPreview.surfaceView = this.preview;
                        this.cameraPreview.previewCallback = this.previewProcessor;
                        // With the preview already running, camera setup is skipped and only the
                        // encoder and threads are started, using the values from the earlier
                        // setup.
                        if (!cameraPreview.previewRunning) {
                            int camCount = Camera.getNumberOfCameras();
                            // Opens the first camera whose facing matches, trying the next
                            // match on failure. If none opens, camera stays null, stopPreview
                            // throws, and start ends in the outer catch.
                            for (int i = 0; i < camCount; i++) {
                                Camera.getCameraInfo(i, cameraPreview.cameraInfo);
                                if (cameraPreview.cameraInfo.facing == cameraPreview.facing) {
                                    try {
                                        cameraPreview.camera = Camera.open(i);
                                        break;
                                    } catch (RuntimeException e) {
                                        Log.e("CameraPreview", String.format("Camera #%d failed to open", new Object[]{Integer.valueOf(i)}), e);
                                    }
                                }
                            }
                            // Preview is stopped before the parameters are changed, since the
                            // preview size can't change while preview runs.
                            cameraPreview.camera.stopPreview();
                            Parameters cameraParameters = cameraPreview.camera.getParameters();
                            // The requested format is set only if the camera lists it; otherwise
                            // the camera keeps its own, which the readback below records.
                            List<Integer> previewFormats = cameraParameters.getSupportedPreviewFormats();
                            if (previewFormats != null) {
                                for (Integer format : previewFormats) {
                                    if (format.intValue() == cameraPreview.previewFormat) {
                                        Log.i("CameraPreview", String.format("Set camera preview format to %d.", new Object[]{Integer.valueOf(cameraPreview.previewFormat)}));
                                        cameraParameters.setPreviewFormat(cameraPreview.previewFormat);
                                        break;
                                    }
                                }
                            }
                            List<Integer> frameRates = cameraParameters.getSupportedPreviewFrameRates();
                            if (frameRates != null) {
                                // Keeps the last rate in sorted order not above frameRate; if
                                // none qualifies, the first rate listed.
                                Collections.sort(frameRates, new IntComparator(cameraPreview));
                                Integer selFrameRate = null;
                                for (Integer frameRate : frameRates) {
                                    // Example: with a requested 25 and rates in sorted order 15,
                                    // 24, 30, 15 is taken first, then 24; 30 is above 25 and
                                    // skipped, so 24 is set.
                                    if (selFrameRate == null || frameRate.intValue() <= cameraPreview.frameRate) {
                                        selFrameRate = frameRate;
                                    }
                                }
                                if (selFrameRate != null) {
                                    Log.i("CameraPreview", String.format("Set camera preview frame rate to %d", new Object[]{selFrameRate}));
                                    cameraParameters.setPreviewFrameRate(selFrameRate.intValue());
                                }
                            }
                            List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
                            if (previewSizes != null) {
                                // Ends with the last eligible size in sorted order that fits
                                // within targetWidth by targetHeight, or the first eligible one if
                                // none fits. Eligible needs both sides to be multiples of 16:
                                // 176x144 passes, while 1920x1080 fails since 1080 / 16 * 16 is
                                // 1072.
                                Size selSize = null;
                                Collections.sort(previewSizes, new SizeComparator(cameraPreview));
                                for (Size size : previewSizes) {
                                    // Only sizes aligned to 16, skipping sizes known to fail on some devices
                                    if (size.width / 16 * 16 == size.width && size.height / 16 * 16 == size.height) {
                                        // When one of CameraController's device flags is set, the
                                        // listed sizes are excluded as well; the second list
                                        // applies only to the back camera.
                                        if (!CameraController.isGalaxyNexus || (size.width != 176 || size.height != 144) &&
                                                (size.width != 320 || size.height != 240)) {
                                            if (!CameraController.isGalaxyS4 || cameraPreview.facing != Camera.CameraInfo.CAMERA_FACING_BACK || ((size.width != 176 || size.height != 144) &&
                                                    (size.width != 352 || size.height != 288) && ((size.width != 528 || size.height != 432) &&
                                                    ((size.width != 1008 || size.height != 566) && ((size.width != 1024 || size.height != 768) &&
                                                            (size.width != 1056 || size.height != 864)))))) {
                                                if (selSize == null) {
                                                    selSize = size;
                                                } else if (size.width <= cameraPreview.targetWidth && size.height <= cameraPreview.targetHeight) {
                                                    selSize = size;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (selSize != null) {
                                    Log.i("CameraPreview", String.format("Set camera preview size to %dx%d", new Object[]{Integer.valueOf(selSize.width), Integer.valueOf(selSize.height)}));
                                    cameraParameters.setPreviewSize(selSize.width, selSize.height);
                                } else {
                                    Log.e("CameraPreview", "Can not set camera preview size");
                                }
                            }
                            // Stabilization is requested only where the API exists (level 15 and
                            // up) and the camera reports support.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && cameraParameters.isVideoStabilizationSupported()) {
                                Log.i("CameraPreview", "Set camera video stabilization enabled.");
                                cameraParameters.setVideoStabilization(true);
                            }
                            // All choices above are applied in one setParameters call; if the
                            // camera rejects them it throws and start ends in the outer catch.
                            cameraParameters.setRecordingHint(true);
                            cameraPreview.camera.setParameters(cameraParameters);
                            // The orientation listener is enabled here and disabled in release;
                            // the current display rotation is stored before
                            // applyDisplayOrientation runs.
                            cameraPreview.orientationListener.enable();
                            cameraPreview.displayRotation = cameraPreview.display.getRotation();
                            cameraPreview.applyDisplayOrientation();
                            cameraPreview.camera.setPreviewDisplay(cameraPreview.surfaceView.getHolder());
                            // With the buffer variant, frames are delivered only into buffers
                            // given to the camera through addCallbackBuffer.
                            cameraPreview.camera.setPreviewCallbackWithBuffer(cameraPreview.previewCallback);
                            cameraPreview.camera.startPreview();
                            // Reads back what the camera actually applied; frameRate, size and
                            // format are overwritten, and the encoder below is configured from
                            // these values.
                            cameraParameters = cameraPreview.camera.getParameters();
                            float frameRateFlt = (float) cameraParameters.getPreviewFrameRate();
                            if (frameRateFlt != cameraPreview.frameRate) {
                                cameraPreview.frameRate = frameRateFlt;
                                Log.w("CameraPreview", String.format("Reset camera preview frame rate to %f", new Object[]{Float.valueOf(cameraPreview.frameRate)}));
                            }
                            Size supSize = cameraParameters.getPreviewSize();
                            if (supSize.height != cameraPreview.previewHeight || supSize.width != cameraPreview.previewWidth) {
                                cameraPreview.previewHeight = supSize.height;
                                cameraPreview.previewWidth = supSize.width;
                                Log.w("CameraPreview", String.format("Reset camera preview size to %dx%d", new Object[]{Integer.valueOf(cameraPreview.previewWidth), Integer.valueOf(cameraPreview.previewHeight)}));
                            }
                            int supPreviewFormat = cameraParameters.getPreviewFormat();
                            if (supPreviewFormat != cameraPreview.previewFormat) {
                                cameraPreview.previewFormat = supPreviewFormat;
                                Log.w("CameraPreview", String.format("Reset camera preview format to %d", new Object[]{Integer.valueOf(cameraPreview.previewFormat)}));
                            }
                            // frameSize comes from the format and size read back, so it matches
                            // the frames the camera actually delivers.
                            cameraPreview.frameSize = VideoUtil.frameSizeBytes(cameraPreview.previewFormat, cameraPreview.previewWidth, cameraPreview.previewHeight);
                            // previewRunning is set only for a positive size; PreviewSizer runs
                            // later on the view's UI thread through post.
                            if (cameraPreview.previewWidth > 0 && cameraPreview.previewHeight > 0) {
                                cameraPreview.surfaceView.post(new PreviewSizer(cameraPreview));
                                VideoUtil.SurfaceFader.fadeIn(cameraPreview.surfaceView);
                                cameraPreview.previewRunning = true;
                            }
                        }
                        // The encoder is configured after camera setup because its rate, width and
                        // height come from the readback; the rate is set before VideoProcessor is
                        // built, which reads it to derive its timestamp step.
                        this.encoder.setBitrate(this.bitrate);
                        this.encoder.start();
                        this.encoder.setFrameRate(this.cameraPreview.frameRate);
                        this.encoder.setWidth(this.cameraPreview.previewWidth);
                        this.encoder.setHeight(this.cameraPreview.previewHeight);
                        this.encoder.prepare();
                        // From here both processors are non-null, which blocks further starts
                        // until release.
                        this.previewProcessor.start();
                        this.videoProcessor = new VideoProcessor(this.encoder, this.sink);
                        this.videoProcessor.start();
                        Log.d("VideoRecorder", "Started");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("VideoRecorder", "Start failed", e);
        }
    }

    /**
     * Once enabled is false, surfaceCreated no longer restarts capture, because start checks it.
     */
    public synchronized void disable() {
        release();
        this.enabled = false;
    }

    /**
     * Each step checks for null, so with nothing running this only stops the encoder and clears
     * the preview callback.
     */
    public synchronized void release() {
        boolean hadRunningThreads = false;
        // Worker threads are handled before the encoder and camera; each field is cleared in
        // finally even if interruptAndJoin throws, so start can build new ones.
        if (this.previewProcessor != null) {
            try {
                ThreadUtils.interruptAndJoin(this.previewProcessor);
            } catch (Exception e) {
                Log.e("VideoRecorder", "Interrupting PreviewProcessor failed", e);
            } finally {
                this.previewProcessor = null;
            }
            hadRunningThreads = true;
        }
        if (this.videoProcessor != null) {
            try {
                ThreadUtils.interruptAndJoin(this.videoProcessor);
            } catch (Exception e) {
                Log.e("VideoRecorder", "Interrupting VideoProcessor failed", e);
            } finally {
                this.videoProcessor = null;
            }
            hadRunningThreads = true;
        }
        if (this.encoder != null) {
            try {
                this.encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("VideoRecorder", "Stopping VideoEncoder failed", e);
            }
        }
        try {
            // The callback is detached before preview stops; the camera is released and nulled so
            // the next start opens one again, and previewRunning is cleared to force full setup.
            this.cameraPreview.previewCallback = null;
            if (cameraPreview.camera != null) {
                VideoUtil.SurfaceFader.fadeOut(cameraPreview.surfaceView);
                cameraPreview.orientationListener.disable();
                cameraPreview.camera.setPreviewCallbackWithBuffer(null);
                cameraPreview.camera.stopPreview();
                cameraPreview.camera.release();
                cameraPreview.camera = null;
                cameraPreview.previewRunning = false;
            }
        } catch (Exception e2) {
            Log.e("VideoRecorder", "Stopping CameraPreview failed", e2);
        }
        // Logs only if worker threads were running.
        if (hadRunningThreads) {
            Log.d("VideoRecorder", "Stopped");
        }
    }

    /**
     * Runs only when enabled and more than one camera exists: the whole pipeline is torn down,
     * facing is flipped, and start opens the first camera with the new facing.
     */
    public synchronized void switchCamera() {
        if (this.enabled && Camera.getNumberOfCameras() > 1) {
            release();
            // facing is compared with CameraInfo.facing in start, where 0 is back-facing and 1
            // front-facing.
            cameraPreview.facing = cameraPreview.isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            start();
        }
    }

    /**
     * Size and format changes are ignored; the camera keeps its configured preview size.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The surface becoming valid is what lets an earlier, skipped start go ahead.
        start();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Camera and threads go with the surface; enabled is kept, so a new surface starts capture
        // again.
        release();
    }
}
