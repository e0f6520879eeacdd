/*
 * Camera preview frames arrive on the camera callback and are passed through a bounded queue to
 * this thread. Here each NV21 frame is converted into the encoder's color layout, rotated or
 * flipped to match the camera orientation, and handed to the encoder. Buffers are owned by the
 * camera while it fills them and by the queue after that. Every dequeued buffer is given back with
 * addCallbackBuffer after processing, and each buffer that cannot be queued is given back at once,
 * so the camera keeps reusing the fixed pool that run allocates at start.
 */
package com.dravovio.eva.client.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class PreviewProcessor extends Thread implements Camera.PreviewCallback {
    private static final String TAG = "PreviewProcessor";
    private final CameraController cameraConfig;
    private final VideoEncoder encoder;
    /**
     * One array reused for every converted frame, so each conversion overwrites the data passed to
     * the previous consumeFrame call.
     */
    private byte[] outputBuffer;
    /**
     * Holds one frame until run replaces it with a queue sized from the frame rate.
     */
    private BlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue(1);

    public PreviewProcessor(CameraController cameraConfig, VideoEncoder encoder) {
        this.encoder = encoder;
        this.cameraConfig = cameraConfig;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // A null frame is only logged, and no buffer goes back to the camera.
        if (data != null) {
            // offer does not block the camera callback; when the queue is full, the buffer goes
            // straight back to the camera so the pool does not shrink.
            if (!this.frameQueue.offer(data)) {
                this.cameraConfig.addCallbackBuffer(data);
                Log.e(TAG, "Camera preview frame is dropped");
                return;
            }
            return;
        }
        Log.e(TAG, "Camera preview frame is null");
    }

    @Override
    public final void run() {
        boolean supported;
        String message;
        try {
            // The output buffer and every callback buffer take cameraConfig.frameSize bytes.
            this.outputBuffer = new byte[this.cameraConfig.frameSize];
            // Queue capacity is frameRate capped at 20. A value of 0 or less makes the queue
            // constructor throw, which ends the thread through the Throwable handler.
            int queueCapacity = Math.min((int) this.cameraConfig.frameRate, 20);
            this.frameQueue = new LinkedBlockingQueue(queueCapacity);
            // This adds one more buffer than the queue holds. For example, frameRate 5 gives
            // capacity 5 and 6 buffers, so the camera still has one to fill while the queue is
            // full.
            for (int j = 0; j <= queueCapacity; j++) {
                this.cameraConfig.addCallbackBuffer(new byte[this.cameraConfig.frameSize]);
            }
            // Raises this thread to the audio priority level before the processing loop starts.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            while (true) {
                // Blocks until a frame arrives; an interrupt during the wait throws
                // InterruptedException, which is handled at the end of the method.
                byte[] frame = this.frameQueue.take();
                // An interrupt noticed while a frame is in hand ends the thread, and that frame is
                // neither converted nor returned.
                if (!isInterrupted()) {
                    // Only NV21 preview input is converted; any other format makes every frame be
                    // logged and skipped, though its buffer is still returned below.
                    if (this.cameraConfig.previewFormat != ImageFormat.NV21) {
                        message = String.format("Unsupported preview image format: %d", new Object[]{Integer.valueOf(this.cameraConfig.previewFormat)});
                        Log.e(TAG, message);
                        supported = false;
                    } else {
                        int colorFormat = this.encoder.getColorFormat();
                        // Planar output uses one set of YuvConverter routines per orientation, and
                        // the two semi-planar formats below use the Mirror set; an orientation
                        // outside the four cases skips the frame.
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                            supported = true;
                            switch (this.cameraConfig.getOrientation()) {
                                case RIGHT:
                                    YuvConverter.rotateYuv90(frame, this.cameraConfig.previewWidth, this.cameraConfig.previewHeight, this.outputBuffer);
                                    break;
                                case OVER:
                                    YuvConverter.flipYuv(frame, this.cameraConfig.previewWidth, this.cameraConfig.previewHeight, this.outputBuffer);
                                    break;
                                case LEFT:
                                    YuvConverter.rotateYuv270(frame, this.cameraConfig.previewWidth, this.cameraConfig.previewHeight, this.outputBuffer);
                                    break;
                                case NONE:
                                    YuvConverter.toYv12(frame, this.cameraConfig.previewWidth, this.cameraConfig.previewHeight, this.outputBuffer);
                                    break;
                                default:
                                    supported = false;
                                    break;
                            }
                        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                            supported = true;
                            switch (this.cameraConfig.getOrientation()) {
                                case RIGHT:
                                    YuvConverter.rotateYuv90Mirror(frame, this.cameraConfig.previewWidth, this.cameraConfig.previewHeight, this.outputBuffer);
                                    break;
                                case OVER:
                                    YuvConverter.flipYuvMirror(frame, this.cameraConfig.previewWidth, this.cameraConfig.previewHeight, this.outputBuffer);
                                    break;
                                case LEFT:
                                    YuvConverter.rotateYuv270Mirror(frame, this.cameraConfig.previewWidth, this.cameraConfig.previewHeight, this.outputBuffer);
                                    break;
                                case NONE:
                                    YuvConverter.swapUvPlanes(frame, this.cameraConfig.previewWidth, this.cameraConfig.previewHeight, this.outputBuffer);
                                    break;
                                default:
                                    supported = false;
                                    break;
                            }
                        } else {
                            message = String.format("Unsupported encoder color format: %d", new Object[]{Integer.valueOf(this.encoder.getColorFormat())});
                            Log.e(TAG, message);
                            supported = false;
                        }
                    }
                    // The encoder only receives a frame whose conversion ran for a known format
                    // and orientation.
                    if (supported) {
                        this.encoder.consumeFrame(this.outputBuffer);
                    }
                    // The source buffer goes back to the camera on every path that reaches this
                    // line, including skipped frames.
                    this.cameraConfig.addCallbackBuffer(frame);
                } else {
                    return;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status that take cleared when it threw.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // Any other error is logged, and the thread then ends.
            Log.e(TAG, "Error processing video", t);
        }
    }
}
