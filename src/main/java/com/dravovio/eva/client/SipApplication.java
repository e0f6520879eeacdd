/*
 * Provides the Dagger injector and a static application context, and keeps the VideoCall component
 * enabled only while video is ready. onCreate stores the instance and registers for changes to the
 * default shared preferences. A change to the video enabled key runs updateVideoComponent again,
 * which compares the component's current setting with the wanted one and writes only when they
 * differ.
 */
package com.dravovio.eva.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dravovio.eva.client.video.ReadinessChecker;
import com.dravovio.eva.sipphone.R;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

/**
 * Application providing the injector and enabling the video call component when video is ready.
 */
public class SipApplication extends EvaApplication implements HasAndroidInjector, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreate before super.onCreate, so getAppContext returns it during the rest of
     * startup.
     */
    private static SipApplication instance;

    public DispatchingAndroidInjector<Object> injector;

    public ReadinessChecker videoSettings;

    public static void init() {}

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public final AndroidInjector<Object> androidInjector() {
        return injector;
    }

    protected final void updateVideoComponent() {
        int setting;
        if (videoSettings.isReady()) {
            setting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            setting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }

        PackageManager packageManager = getPackageManager();
        ComponentName videoComponent = new ComponentName(this, VideoCall.class);
        // The setting is written only when it changes; DONT_KILL_APP keeps the running process
        // alive.
        if (packageManager.getComponentEnabledSetting(videoComponent) != setting) {
            packageManager.setComponentEnabledSetting(videoComponent, setting, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is compared case-insensitively with the video enabled key string.
        if (key.equalsIgnoreCase(getResources().getString(R.string.video_enabled_key))) {
            updateVideoComponent();
        }
    }
}
