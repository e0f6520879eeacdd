/*
 * Records acceptance of the licence agreement and starts the next screen. That is SetupActivity
 * when H264Codec.hasNonAllwinnerEncoder() is true and no colour format is set yet, and the dialer
 * otherwise. Declining only closes this screen.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dravovio.eva.client.video.H264Codec;
import com.dravovio.eva.sipphone.R;

import dagger.android.AndroidInjection;

/**
 * Shows the end user licence agreement. Accepting stores the agreement and goes on as
 * StartupActivity would; declining leaves the app.
 */
public class LicenseActivity extends AppCompatActivity {

    public IntentFactory intentProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_activity);
        findViewById(R.id.accept_button).setOnClickListener(v -> accept());
        findViewById(R.id.decline_button).setOnClickListener(v -> finish());
    }

    private void accept() {
        Preferences.getInstance().edit().putTrue(R.string.end_user_license_agreement_key).commit();
        Intent intent;
        if (H264Codec.hasNonAllwinnerEncoder() && !H264Codec.isColorFormatSet()) {
            intent = new Intent(this, SetupActivity.class);
        } else {
            intent = intentProvider.createDialerIntent();
        }
        // NEW_TASK starts the next screen in its own task, and finish then removes this screen so
        // that back does not return to it.
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
