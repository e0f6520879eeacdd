package com.dravovio.eva.client.video;

import com.dravovio.eva.client.Preferences;
import com.dravovio.eva.client.VideoPurchaseGate;

public final class ReadinessChecker {
    public VideoPurchaseGate settings;

    /**
     * All four checks must pass. A null value counts as not purchased.
     */
    public final boolean isReady() {
        VideoPurchaseGate videoPurchaseGate = this.settings;
        if (!Boolean.TRUE.equals(videoPurchaseGate.getValue()) || !H264Codec.hasNonAllwinnerEncoder() || !H264Codec.isColorFormatSet() || !Preferences.getInstance().isVideoEnabled()) {
            return false;
        }
        return true;
    }
}
