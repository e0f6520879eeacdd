/*
 * Application entry point. It builds the Dagger component and injects itself, starts the Mobile
 * Ads SDK, and calls the inherited updateVideoComponent once at startup and again whenever the
 * injected video purchase flag changes.
 */
package com.dravovio.eva.client;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.dravovio.eva.client.injection.ContextModule;
import com.dravovio.eva.client.injection.DaggerAppComponent;

import javax.inject.Inject;

public class App extends SipApplication {

    @Inject
    public VideoPurchaseGate liveFlag;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection has to run before liveFlag is read below, because the field stays null until
        // inject(this) fills it.
        DaggerAppComponent.builder()
                .contextModule(new ContextModule(this))
                .build()
                .inject(this);

        MobileAds.initialize(this, App::onAdsInitResult);
        // observeForever takes no lifecycle owner, so this observer stays registered for as long
        // as the application object lives.
        liveFlag
                .observeForever(this::onFlagChanged);
        updateVideoComponent();
    }

    private static void onAdsInitResult(InitializationStatus initializationStatus) {
    }

    private void onFlagChanged(Boolean aBoolean) {
        updateVideoComponent();
    }
}
