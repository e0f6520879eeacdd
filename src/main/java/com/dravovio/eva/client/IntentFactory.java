package com.dravovio.eva.client;

import android.content.Intent;

/**
 * Builds the intents that open the app's screens and call flows.
 */
public interface IntentFactory {
    Intent createDialerIntent();
    Intent toOutgoingCall(Intent redirectIntent);
    Intent createIncomingCallIntent();
    Intent createOutgoingCallIntent();
    Intent createPreferencesIntent();
    Intent createRedirectIntent();
    Intent createVoiceMailIntent();
}
