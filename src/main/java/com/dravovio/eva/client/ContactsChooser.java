/*
 * Lets the user pick a contact as a redirect target instead of calling it. A tap sends a local
 * broadcast that carries the address and the video flag, and then the activity closes.
 */
package com.dravovio.eva.client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravovio.eva.sipphone.R;

import javax.inject.Inject;

import dagger.android.AndroidInjection;

public class ContactsChooser extends AppCompatActivity {

    @Inject
    public IntentFactory intentFactory;

    @Override
    public void onCreate(Bundle bundle) {
        AndroidInjection.inject(this);
        super.onCreate(bundle);
        setContentView(R.layout.contacts_chooser);
        ContactsFragment contactsFragment = (ContactsFragment) getSupportFragmentManager().findFragmentById(R.id.contacts_list);
        // Replaces the listener that ContactsFragment set in onCreateView, so a tap no longer
        // starts an outgoing call and the scheme argument is ignored. The adapter must already
        // exist when this line runs.
        contactsFragment.adapter.actionListener = (scheme, address, isVideo) -> {
            LocalBroadcastManager.getInstance(getBaseContext())
                    .sendBroadcast(intentFactory.createRedirectIntent()
                            .putExtra("TARGET", address)
                            .putExtra("VIDEO", isVideo));
            finish();
        };
    }
}
