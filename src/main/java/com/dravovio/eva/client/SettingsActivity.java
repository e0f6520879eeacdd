package com.dravovio.eva.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceScreen;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        androidx.preference.PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * Keeps the changed flag across activity recreation so a pending change survives, for example,
     * a rotation.
     */
    private static final String CHANGED_STATE_KEY = SettingsActivity.class.getName() + ".KEY_CHANGED";

    private boolean changed;

    protected PreferencesFragment settingsFragment;

    @Override
    public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen) {
        Bundle args = new Bundle();
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceScreen.getKey());

        androidx.fragment.app.Fragment fragment = new PreferencesFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, preferenceScreen.getKey())
                .addToBackStack(preferenceScreen.getKey())
                .commit();
        return true;
    }

    @Override
    public void onBackPressed() {
        final androidx.fragment.app.FragmentManager fm = this.getSupportFragmentManager();

        if (fm == null || fm.isStateSaved() || fm.isDestroyed() || fm.getBackStackEntryCount() <= 0) {
            super.onBackPressed();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            changed = savedInstanceState.getBoolean(CHANGED_STATE_KEY, false);
        }
        // Registered here and unregistered in onDestroy. Any preference change from then on sets
        // changed.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        settingsFragment = new PreferencesFragment();
        // The extra is passed to the fragment only when it is positive; 0 or a missing extra gives
        // no arguments.
        int key = getIntent().getIntExtra("KEY", 0);
        if (key > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY", key);
            settingsFragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        // Let the service reload its settings once the screen is left after a change.
        if (isFinishing()) {
            // isFinishing() is false when the activity is destroyed for recreation, so
            // ACTION_CHANGED is sent only once the screen is really left.
            if (changed) {
                startService(new Intent(this, SipService.class)
                            .setAction(SipService.ACTION_CHANGED));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CHANGED_STATE_KEY, changed);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        changed = true;
    }
}
