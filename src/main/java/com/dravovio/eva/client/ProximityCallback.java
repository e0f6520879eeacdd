package com.dravovio.eva.client;

/**
 * Proximity callback interface.
 */

public interface ProximityCallback {
    /**
     * Counterpart of onNear; ScreenDimmer restores visibility and brightness here.
     */
    void onFar();

    void onNear();
}
