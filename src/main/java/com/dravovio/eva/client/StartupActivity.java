/*
 * Routes each launch to the license screen, the setup screen or the dialer. It starts the chosen
 * screen in a new task and then finishes, so the startup screen stays off the back stack.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dravovio.eva.client.video.H264Codec;
import com.dravovio.eva.sipphone.R;

import dagger.android.AndroidInjection;

public class StartupActivity extends AppCompatActivity {
	
    public IntentFactory intentFactory;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	// Injected before super.onCreate so intentFactory is already set when it is used below.
    	AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
   
        final Preferences preferences = Preferences.getInstance();
        // A stored STUN server equal to "stunserver.org", in any letter case, is removed from
        // preferences.
        if ("stunserver.org".equalsIgnoreCase(preferences.getStunServer())) {
        	Preferences.PreferencesEditor editor = preferences.edit();
        	editor.remove(R.string.network_stun_server_key);
        	editor.apply();
        }

        Intent intent;
        if (Preferences.getInstance().getBoolean2(R.string.end_user_license_agreement_key)) {
        	// Once the license is accepted, setup comes first only when such an encoder exists and
        	// no color format has been stored yet.
        	if (H264Codec.hasNonAllwinnerEncoder() && !H264Codec.isColorFormatSet()) {
        		intent = new Intent(this, SetupActivity.class);
        	}
        	else {
        		intent = intentFactory.createDialerIntent();
        	}
        } 
        else {
            intent = new Intent(this, LicenseActivity.class);
        }
        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    } //onCreate
}
