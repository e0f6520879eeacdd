/*
 * Holds one video sample-rate constant; the private constructor prevents instances.
 */
package com.dravovio.eva.client.video;

public final class VideoSampleRate {
    public static final int WIDEBAND = 90000;

    private VideoSampleRate() {
    }
}
