package com.dravovio.eva.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class DefaultIntentFactory implements IntentFactory {
    private final Context context;

    public DefaultIntentFactory(Context context) {
        this.context = context;
    }

    @Override
    public final Intent createDialerIntent() {
        // Action plus explicit class, so the intent always reaches MainActivity.
        return new Intent("com.dravovio.eva.client.action.DIALER", null, context, MainActivity.class);
    }

    @Override
    public final Intent toOutgoingCall(Intent redirectIntent) {
        return new Intent(redirectIntent)
                .setAction("com.dravovio.eva.client.action.OUTGOING_CALL")
                .setComponent(new ComponentName(context, OutgoingCallActivity.class));
    }

    @Override
    public final Intent createIncomingCallIntent() {
        return new Intent("com.dravovio.eva.client.action.INGOING_CALL", null, context, IngoingCallActivity.class);
    }

    @Override
    public final Intent createOutgoingCallIntent() {
        return new Intent("com.dravovio.eva.client.action.OUTGOING_CALL", null, context, OutgoingCallActivity.class);
    }

    @Override
    public final Intent createPreferencesIntent() {
        return new Intent("com.dravovio.eva.client.action.PREFERENCES", null, context, PreferencesActivity.class);
    }

    @Override
    public final Intent createRedirectIntent() {
        return new Intent("com.dravovio.eva.client.action.REDIRECT");
    }

    @Override
    public final Intent createVoiceMailIntent() {
        return new Intent("com.dravovio.eva.client.action.VOICE_MAIL", null, context, VoiceMailActivity.class);
    }
}
