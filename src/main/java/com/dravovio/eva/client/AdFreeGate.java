package com.dravovio.eva.client;

/**
 * Has no members of its own; all behaviour comes from BooleanLiveData.
 */
public final class AdFreeGate extends BooleanLiveData {
}
