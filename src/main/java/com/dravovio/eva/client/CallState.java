/*
 * Fills the call screen's caller card. onCreateView inflates the layout and keeps its five views,
 * and show and setTimer then update those views, so both must only be called after the view
 * exists. The dependencies are injected in onAttach.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravovio.eva.client.video.ReadinessChecker;
import com.dravovio.eva.sipphone.R;

import dagger.android.support.AndroidSupportInjection;

/**
 * Caller card of the call screen: name, address, photo, call state and timer.
 */
public class CallState extends Fragment {
    public ContactCache contactLookup;
    public IntentFactory intentFactory;
    public ReadinessChecker readinessChecker;

    private TextView name;
    private TextView address;
    private TextView status;
    private ImageView photo;
    private Chronometer timer;

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so the fields are already set by the time the rest
        // of the fragment lifecycle runs.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_state, container, false);
        name = view.findViewById(R.id.caller_name);
        address = view.findViewById(R.id.caller_address);
        status = view.findViewById(R.id.call_status);
        photo = view.findViewById(R.id.caller_photo);
        timer = view.findViewById(R.id.call_timer);
        return view;
    }

    /** Shows the call's contact and state. */
    final void show(SipCall call) {
        name.setText(call.contact.displayName);
        address.setText(call.contact.uri);
        // A contact without a photo leaves whatever image the view already shows.
        if (call.contact.photo != null) {
            photo.setImageBitmap(call.contact.photo);
        }
        // The state's ordinal indexes the call_states array, so its entries must follow the enum
        // order. For example, ACTIVE has ordinal 3 and picks the fourth entry.
        status.setText(getResources().getStringArray(R.array.call_states)[call.state.ordinal()]);
    }

    /**
     * base is on the Chronometer's elapsedRealtime clock, and the timer counts up from it.
     */
    final void setTimer(long base) {
        timer.setBase(base);
        timer.start();
    }
}
