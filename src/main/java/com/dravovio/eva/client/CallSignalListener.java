/*
 * Callback that receives each CallSignal, one per onSignal call.
 */
package com.dravovio.eva.client;

public interface CallSignalListener {
    void onSignal(CallSignal callSignal);
}
