package com.dravovio.eva.client;

/**
 * Video support purchase gate.
 */
public final class VideoPurchaseGate extends BooleanLiveData {
}
