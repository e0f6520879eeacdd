package com.dravovio.eva.client;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewStub;

import com.android.billingclient.api.Purchase;
import com.gen.rxbilling.lifecycle.BillingConnectionManager;
import com.google.android.gms.ads.AdView;
import com.dravovio.eva.sipphone.R;

import java.util.List;

/**
 * Base activity showing ads and tracking in-app purchases.
 */
public class CallActivity extends BaseActivity {
    private final AdBannerController adManager = new AdBannerController();
    private final b.a.b.a_2 disposables = new b.a.b.a_2();
    public AdFreeGate adFreeGate;
    public VideoPurchaseGate videoGate;
    private com.gen.rxbilling.a.b_2 billingClient;

    /**
     * Null, meaning not yet known, leaves the ad as it is. False loads an ad; true hides it.
     */
    private void updateAdManager(Boolean adFreeFlag) {
        if (Boolean.FALSE.equals(adFreeFlag)) {
            this.adManager.loadAd();
        } else if (Boolean.TRUE.equals(adFreeFlag)) {
            this.adManager.hideAd();
        }
    }

    private static void logPurchaseError(Throwable throwable) {
        Log.e("CallActivity", "Error get purchases.", throwable);
    }

    /**
     * Only items whose a() is "no_ads" or "video" count, and c() must equal 1. A later item
     * overrides an earlier one for the same name. A missing item sets its gate to false. A null
     * list leaves both gates unchanged.
     */
    private void updatePurchases(List purchases) {
        if (purchases != null) {
            boolean videoPurchased = false;
            boolean adFreePurchased = false;

            for (Object item : purchases) {
                Purchase purchase = (Purchase)item;
                if ("no_ads".equals(purchase.a())) {
                    adFreePurchased = purchase.c() == 1;
                } else if ("video".equals(purchase.a())) {
                    videoPurchased = purchase.c() == 1;
                }
            }

            this.adFreeGate.update(adFreePurchased);
            this.videoGate.update(videoPurchased);
        }

    }

    private void refreshBilling(Boolean ignored) {
        updateVideoState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stub must be inflated before the AdView can be found.
        ViewStub adMobStub = (ViewStub) findViewById(R.id.ad_mob);
        adMobStub.setLayoutResource(R.layout.ad_mob);
        adMobStub.inflate();
        adManager.setAdView((AdView) findViewById(R.id.ad_mob_view));
        this.billingClient = new com.gen.rxbilling.a.c_2(new com.gen.rxbilling.b.a_2(this, new com.gen.rxbilling.b.c_2<>()));
        // The billing connection follows this activity's lifecycle.
        this.getLifecycle().addObserver(new BillingConnectionManager(this.billingClient));
        // Both gates are observed with this activity as owner, so updates stop when it is
        // destroyed.
        this.adFreeGate.observe(this, this::updateAdManager);
        this.videoGate.observe(this, this::refreshBilling);
    }

    @Override
    public void onDestroy() {
        adManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        adManager.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added in onStart and cleared by disposables.b() in onStop, so purchase results reach
        // only a started activity.
        this.disposables.a(this.billingClient.a("inapp").a(b.a.a.b.a_2.a()).b(b.a.h.a_2.a()).a(this::updatePurchases, CallActivity::logPurchaseError));
    }

    @Override
    public void onStop() {
        super.onStop();
        this.disposables.b();
    }
}
