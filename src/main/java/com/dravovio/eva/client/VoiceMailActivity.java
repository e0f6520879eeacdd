/*
 * Shows an outgoing call to voicemail: the call is marked voiceMail, the speakerphone is set to
 * match a preference, and both video views are hidden.
 */
package com.dravovio.eva.client;

import android.os.Bundle;
import android.view.View;

import com.dravovio.eva.sipphone.R;

public class VoiceMailActivity extends OutgoingCallActivity {
	
    @Override
    protected final void onSipServiceReady(final SipService service) {
    	// The base handling runs first, then this.call is read.
    	super.onSipServiceReady(service);
    	
    	SipCall call = this.call;
        if (call != null) {
        	call.voiceMail = true;
            final boolean speakerphoneOn = Preferences.getInstance().getBooleanOrDefault(R.string.voicemail_turn_on_speakerphone_key, R.bool.voicemail_turn_on_speakerphone_default_value);
            // Switches only when the current speaker state differs from the preference.
            if (call.audioManager.isSpeakerphoneOn() != speakerphoneOn) {
            	call.setSpeakerphone(speakerphoneOn);
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INVISIBLE keeps the views' layout space while not drawing them.
        localView.setVisibility(View.INVISIBLE);
        remoteView.setVisibility(View.INVISIBLE);
    }
}
