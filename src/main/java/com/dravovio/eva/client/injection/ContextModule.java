/*
 * Holds the Context from which AlarmManagerProvider looks up system services.
 */
package com.dravovio.eva.client.injection;

import android.content.Context;

public class ContextModule {

    final Context context;

    public ContextModule(Context context) {
        this.context = context;
    }
}
