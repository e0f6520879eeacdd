/*
 * Main screen. It adds an ad banner and a loading overlay, and it keeps the ad-free and video
 * purchase gates in line with the billing library. On start, while loadPending is true, it queries
 * in-app purchases behind the loading overlay and sets both gates. After that it either shows the
 * video purchase dialog, at most once per stored preference, or asks for the battery optimisation
 * exemption. Purchases of "no_ads" start from the options menu, and billing results for both
 * products come back through onActivityResult, where they are acknowledged if needed.
 */
package com.dravovio.eva.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gen.rxbilling.lifecycle.BillingConnectionManager;
import com.dravovio.eva.client.video.H264Codec;
import com.dravovio.eva.sipphone.R;

import java.util.List;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MainActivity extends HomeActivity {
    /**
     * Request code for the "no_ads" purchase flow started from the options menu.
     */
    private static final int DISABLE_ADS_REQUEST_CODE = 101;
    /**
     * Request code for the video purchase result; PreferencesActivity handles the same value, 102.
     */
    private static final int VIDEO_PURCHASE_REQUEST_CODE = 102;
    /**
     * Bundle key under which loadPending survives activity recreation.
     */
    private static final String LOAD = "com.dravovio.eva.client.MainActivity.LOAD";

    private View loadingView;

    @Inject
    public AdFreeGate adsDisabled;

    @Inject
    public VideoPurchaseGate videoPurchased;

    /**
     * Stays true until a purchase query finishes, with or without an error. Because it is saved in
     * the bundle, a recreated activity does not query again.
     */
    private boolean loadPending = true;

    private final AdBannerController adController = new AdBannerController();
    private final CompositeDisposable disposables = new CompositeDisposable();

    private com.gen.rxbilling.client.RxBilling billingClient;
    private com.gen.rxbilling.flow.RxBillingFlow billingFlow;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A "no_ads" result is processed only when the flow returns RESULT_OK. The result is
        // parsed on the io scheduler and handled on the main thread.
        if (requestCode == DISABLE_ADS_REQUEST_CODE && resultCode == RESULT_OK) {
            disposables.add(
                    com.gen.rxbilling.flow.RxBillingFlow.handleActivityResult(data)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(this::handleNoAdsPurchase,
                                    MainActivity::logDisableAdsHandleError)
            );
        } else if (requestCode == VIDEO_PURCHASE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                disposables.add(
                        com.gen.rxbilling.flow.RxBillingFlow.handleActivityResult(data)
                            .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(this::handleVideoPurchase,
                                        MainActivity::logVideoPurchaseError)
                );
            }
            // After a video purchase attempt, whatever its result code, the startup sequence goes
            // on to the battery optimisation request.
            requestBatteryOptimizationExemption();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @SuppressLint("CutPasteId")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Inflates the ad stub and hands the inflated banner to the controller, which the pause,
        // resume and destroy calls below rely on.
        ViewStub stub = findViewById(R.id.ad_mob);
        stub.setLayoutResource(R.layout.ad_mob);
        stub.inflate();
        adController.setAdView(findViewById(R.id.ad_mob_view));

        // The loading overlay is inflated the same way, and its inflated view is then found under
        // the same id, R.id.loading.
        stub = findViewById(R.id.loading);
        stub.setLayoutResource(R.layout.loading);
        stub.inflate();
        loadingView = findViewById(R.id.loading);

        // Both billing connections are tied to the activity lifecycle by BillingConnectionManager,
        // so they connect and disconnect with it.
        billingClient = new com.gen.rxbilling.client.RxBillingImpl(new com.gen.rxbilling.connection.BillingClientFactory(this, new com.gen.rxbilling.connection.RepeatConnectionTransformer<>()));
        getLifecycle().addObserver(new BillingConnectionManager(billingClient));

        billingFlow = new com.gen.rxbilling.flow.RxBillingFlow(this, new com.gen.rxbilling.connection.BillingServiceFactory(this, new com.gen.rxbilling.connection.RepeatConnectionTransformer<>()));
        getLifecycle().addObserver(new BillingConnectionManager(billingFlow));
        // A FALSE value loads the banner and a TRUE value hides it; a null value changes nothing.
        adsDisabled.observe(this, this::onVideoStateChanged);
        if (bundle != null) {
            // Restores loadPending so a recreated activity skips a query that already finished.
            loadPending = bundle.getBoolean(LOAD);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adController.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.remove_ads) {
            // Starts the purchase of "no_ads" with request code 101. The outcome arrives in
            // onActivityResult, not in this subscription.
            disposables.add(
                    billingFlow.buyItem(
                            new com.gen.rxbilling.flow.BuyItemRequest(BillingClient.SkuType.INAPP, "no_ads", DISABLE_ADS_REQUEST_CODE),
                            new com.gen.rxbilling.flow.delegate.ActivityFlowDelegate(this))
                            .subscribe(MainActivity::onNoAdsDone, MainActivity::logDisableAdsStartError)
            );
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        adController.pause();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.remove_ads);
        if (item != null) {
            // The remove-ads item is shown only when the banner exists and is visible and the gate
            // is exactly FALSE. A null gate, such as before purchases load, keeps the item hidden.
            item.setVisible(adController.adView != null
                    && adController.adView.getVisibility() == View.VISIBLE
                    && Boolean.FALSE.equals(adsDisabled.getValue()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        adController.resume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOAD, loadPending);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first start, before any query has finished, loads purchases; later starts go
        // straight to the battery request.
        if (loadPending) {
            disposables.add(
                    billingClient.getPurchases(BillingClient.SkuType.INAPP)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe(this::onSubscribe)
                            .subscribe(
                                    this::onPurchasesLoaded,
                                    this::onPurchasesError));
        } else {
            requestBatteryOptimizationExemption();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any pending query or acknowledgement. A query cut off here leaves loadPending
        // true, so the next onStart runs it again.
        disposables.clear();
        setLoadingVisible(false);
    }

    /**
     * Offers the video purchase once. It needs an encoder for which hasNonAllwinnerEncoder is
     * true, a colour format that has been set, and the video gate exactly FALSE. The preference is
     * written before the dialog is shown, so a later call falls through to the battery request.
     * The tag check stops a second copy when the dialog already exists. For example, with the gate
     * FALSE and the preference unset the dialog appears and no battery request is made; on the
     * next call the preference is true and only the battery request runs.
     */
    private void showPurchaseDialogIfNeeded() {
        if (H264Codec.hasNonAllwinnerEncoder()
                && H264Codec.isColorFormatSet()
                && Boolean.FALSE.equals(videoPurchased.getValue())) {
            Preferences prefs = Preferences.getInstance();
            if (!prefs.preferences.getBoolean("purchase_video_dialog_disabled", false)) {
                Preferences.PreferencesEditor prefsEditor = prefs.edit();
                prefsEditor.editor.putBoolean("purchase_video_dialog_disabled", true);
                prefsEditor.commit();
                FragmentManager manager = getSupportFragmentManager();
                String tag = PurchaseVideoDialog.class.getSimpleName();
                if (manager.findFragmentByTag(tag) == null) {
                    new PurchaseVideoDialog().show(manager, tag);
                }
                return;
            }
        }
        requestBatteryOptimizationExemption();
    }

    private static void logAcknowledgeDisableError(Throwable e) {
        Log.e("MainActivity", "Error acknowledge disabling ads.", e);
    }

    private static void logAcknowledgeVideoError(Throwable e) {
        Log.e("MainActivity", "Error acknowledge purchase the video.", e);
    }

    private static void logDisableAdsHandleError(Throwable e) {
        Log.e("MainActivity", "Error handle disabling ads.", e);
    }

    private static void logDisableAdsStartError(Throwable e) {
        Log.e("MainActivity", "Error starting to disable ads.", e);
    }

    private static void logVideoPurchaseError(Throwable e) {
        Log.e("MainActivity", "Error handle purchase the video.", e);
    }

    private static void onNoAdsDone() {}

    private static void onNoAdsPurchaseDone() {}

    private static void onVideoPurchaseDone() {}

    /**
     * Despite its name, this reacts to the ad-free gate, not to video state.
     */
    private void onVideoStateChanged(Boolean adsDisabled) {
        if (Boolean.FALSE.equals(adsDisabled)) {
            adController.loadAd();
        } else if (Boolean.TRUE.equals(adsDisabled)) {
            adController.hideAd();
        }
    }

    private void handleNoAdsPurchase(Purchase purchase) {
        // Only a completed purchase of "no_ads" unlocks ad-free mode; pending purchases and other
        // products are ignored.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && "no_ads".equals(purchase.getSku())) {
            adsDisabled.setValue(true);
            // Acknowledgement is sent only for purchases that are not yet acknowledged.
            if (!purchase.isAcknowledged()) {
                disposables.add(
                        billingClient.acknowledge(AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .setDeveloperPayload(purchase.getDeveloperPayload())
                                        .build())
                                .subscribe(MainActivity::onNoAdsPurchaseDone, MainActivity::logAcknowledgeDisableError)
                );
            }
        }
    }

    private void handleVideoPurchase(Purchase purchase) {
        // Same as handleNoAdsPurchase, but for the "video" product and the video gate.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && "video".equals(purchase.getSku())) {
            videoPurchased.setValue(true);
            if (!purchase.isAcknowledged()) {
                disposables.add(
                        billingClient.acknowledge(AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .setDeveloperPayload(purchase.getDeveloperPayload())
                                        .build())
                                .subscribe(MainActivity::onVideoPurchaseDone, MainActivity::logAcknowledgeVideoError)
                );
            }
        }
    }

    /**
     * A failed query ends the loading step just as a success does, so the startup sequence still
     * goes on.
     */
    private void onPurchasesError(Throwable e) {
        Log.e("MainActivity", "Error get purchases.", e);
        setLoadingVisible(false);
        loadPending = false;
        showPurchaseDialogIfNeeded();
    }

    /**
     * Derives both gates from the returned list. A product that is absent gives false, and a later
     * entry for the same product overwrites an earlier one. For example, "no_ads" PENDING with
     * "video" PURCHASED sets adsDisabled to false and videoPurchased to true. A null list leaves
     * both gates unchanged.
     */
    private void onPurchasesLoaded(List<Purchase> purchases) {
        if (purchases != null) {
            boolean noAdsPurchased = false;
            boolean videoPurchased = false;
            for (Purchase purchase : purchases) {
                if ("no_ads".equals(purchase.getSku())) {
                    noAdsPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                } else if ("video".equals(purchase.getSku())) {
                    videoPurchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                }
            }
            adsDisabled.setValue(noAdsPurchased);
            this.videoPurchased.setValue(videoPurchased);
        }
        setLoadingVisible(false);
        loadPending = false;
        showPurchaseDialogIfNeeded();
    }

    private void onSubscribe(Disposable disposable) {
        setLoadingVisible(true);
    }

    private void setLoadingVisible(boolean visible) {
        // Guards against calls made while no loading view is set.
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
