package com.dravovio.eva.client.audio;

/**
 * RecordProcessor switches this on when it enables the parameter. AudioCapture.stop() clears it.
 */
public final class NoiseSuppressionState {

    // Whether noise suppression was switched on for the current recording
    boolean enabled;
}
