/*
 * Contract for a video encoder: size, frame-rate and bitrate setters, prepare, start and stop,
 * consumeFrame for raw frames and dequeueOutput for encoded data.
 */
package com.dravovio.eva.client.video;

import java.io.IOException;

public interface VideoEncoder {
    byte[] dequeueOutput();

    /**
     * PreviewProcessor picks its frame conversion from this value and skips frames for other
     * formats.
     */
    int getColorFormat();

    float getFrameRate();

    void consumeFrame(byte[] frame);

    void prepare() throws IOException;

    void setBitrate(int bitrate);

    void setFrameRate(float frameRate);

    void setWidth(int width);

    void setHeight(int height);

    void start();

    void stop();
}
