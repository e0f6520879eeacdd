/*
 * Settings screen that can complete the video purchase. It owns billing connections tied to its
 * lifecycle, and it handles the billing result for request code 102, the same code MainActivity
 * uses for the video purchase. A completed purchase of "video" sets the injected video gate and,
 * if the purchase is not yet acknowledged, sends the acknowledgement. Pending work is cancelled in
 * onDestroy.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.Purchase;
import com.gen.rxbilling.lifecycle.BillingConnectionManager;

import javax.inject.Inject;

import dagger.android.AndroidInjection;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class PreferencesActivity extends SettingsActivity {
    @Inject
    public VideoPurchaseGate videoState;

    private com.gen.rxbilling.client.RxBilling billingClient;
    private com.gen.rxbilling.flow.RxBillingFlow billingFlow;

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result for request code 102 is parsed, on the io scheduler, and handled
        // on the main thread; everything else goes to the base class.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            disposables.add(
                    com.gen.rxbilling.flow.RxBillingFlow.handleActivityResult(data)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(this::handleVideoPurchase,
                                    PreferencesActivity::logVideoPurchaseError)
            );
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        AndroidInjection.inject(this);
        super.onCreate(bundle);
        // BillingConnectionManager ties each connection to this activity's lifecycle, so the
        // connections open and close with it.
        billingClient = new com.gen.rxbilling.client.RxBillingImpl(new com.gen.rxbilling.connection.BillingClientFactory(this, new com.gen.rxbilling.connection.RepeatConnectionTransformer<>()));
        getLifecycle().addObserver(new BillingConnectionManager(billingClient));

        billingFlow = new com.gen.rxbilling.flow.RxBillingFlow(this,
                new com.gen.rxbilling.connection.BillingServiceFactory(this, new com.gen.rxbilling.connection.RepeatConnectionTransformer<>()));
        getLifecycle().addObserver(new BillingConnectionManager(billingFlow));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any acknowledgement or result handling still in progress when the activity is
        // destroyed.
        disposables.clear();
    }

    private static void logAcknowledgeVideoError(Throwable e) {
        Log.e("PreferencesActivity", "Error acknowledge purchase the video.", e);
    }

    private static void logVideoPurchaseError(Throwable e) {
        Log.e("PreferencesActivity", "Error handle purchase the video.", e);
    }

    private static void onVideoPurchaseDone() {}

    /**
     * Only a completed purchase of "video" sets the gate; pending purchases and other products are
     * ignored.
     */
    private void handleVideoPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && "video".equals(purchase.getSku())) {
            videoState.setValue(true);
            // Acknowledgement is sent only when the purchase is not yet acknowledged.
            if (!purchase.isAcknowledged()) {
                disposables.add(
                        billingClient.acknowledge(AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .setDeveloperPayload(purchase.getDeveloperPayload())
                                        .build())
                                .subscribe(PreferencesActivity::onVideoPurchaseDone, PreferencesActivity::logAcknowledgeVideoError)
                );
            }
        }
    }
}
