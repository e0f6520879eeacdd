/*
 * Adds purchase gating to the base settings screen. Each onStart queries in-app purchases on an
 * I/O thread and passes the result to two controllers on the main thread. The video controller's
 * value feeds isVideoAvailable, and it also shows a purchase entry when the codec supports video
 * but the video product is not bought. onAttach runs injection, creates the billing client and
 * attaches a lifecycle observer to it.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.gen.rxbilling.lifecycle.BillingConnectionManager;
import com.dravovio.eva.client.video.H264Codec;
import com.dravovio.eva.sipphone.R;

import java.util.List;

public class PreferencesFragment extends PreferencesBaseFragment {

  /**
   * Both controllers are used in onCreate and in handlePurchases without null checks, so they must
   * be set before the fragment is created.
   */
  public AdFreeGate noAdsController;
  public VideoPurchaseGate videoController;

  private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
  @Override public final void onStart() {
    super.onStart();

    // Each onStart() queries "inapp" purchases. The subscription is held in disposables and cleared in
    // onStop().
    disposables.add(billingClient.getPurchases("inapp")
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribe(this::handlePurchases, PreferencesFragment::logPurchaseError));
  }

  private static void logPurchaseError(Throwable e) {
    Log.e("PreferencesFragment", "Error get purchases.", e);
  }

  /**
   * A product counts as bought only when getPurchaseState() is 1, and a product missing from the list counts as
   * not bought. A null list leaves both controllers unchanged.
   */
  private void handlePurchases(List<com.android.billingclient.api.Purchase> purchases) {
    if (purchases != null) {
      boolean isAdFre = false;
      boolean isVideo = false;
      for (com.android.billingclient.api.Purchase purchase : purchases) {
        if ("no_ads".equals(purchase.getSku())) {
          // If the list holds the same product more than once, the last entry decides.
          isAdFre = purchase.getPurchaseState() == 1;
        } else if ("video".equals(purchase.getSku())) {
          isVideo = purchase.getPurchaseState() == 1;
        }
      }

      noAdsController.setValue(isAdFre);
      videoController.setValue(isVideo);
    }
  }

  private PreferenceScreen purchaseVideoCategory;
  private com.gen.rxbilling.client.RxBilling billingClient;

  @Override public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // super.onCreate has already built the preference screen through onCreatePreferences, so this
    // lookup can find the purchase category.
    purchaseVideoCategory = (PreferenceScreen) findPreferenceById(R.string.purchase_video_category_key);
    if (purchaseVideoCategory != null) {
      purchaseVideoCategory.setOnPreferenceClickListener(this::showUpgradeDialog);
      // Observed with this fragment as the lifecycle owner. Each new value updates both the video
      // category and the purchase category.
      videoController.observe(this, this::updatePurchaseVisibility);
    }
  }

  @Override protected final boolean isVideoAvailable() {
    // Boolean.TRUE.equals treats a value not yet known (null) as not purchased.
    return super.isVideoAvailable() && Boolean.TRUE.equals(videoController.getValue());
  }

  private void updatePurchaseVisibility(Boolean hasVideo) {
    updateVideoCategory();

    if (purchaseVideoCategory != null) {
      // A null hasVideo also removes the purchase entry, so it appears only once purchases are
      // known to lack video.
      if (H264Codec.hasNonAllwinnerEncoder() && H264Codec.isColorFormatSet()
          && Boolean.FALSE.equals(hasVideo)) {
        getPreferenceScreen().addPreference(purchaseVideoCategory);
      } else {
        getPreferenceScreen().removePreference(purchaseVideoCategory);
      }
    }
  }

  private boolean showUpgradeDialog(Preference preference) {
    final androidx.fragment.app.FragmentManager fragmentManager = getParentFragmentManager();
    final String TAG = PurchaseVideoDialog.class.getSimpleName();
    // The tag check stops repeated clicks from stacking several dialogs.
    if (fragmentManager != null
        && fragmentManager.findFragmentByTag(TAG) == null) {
      PurchaseVideoDialog dialog = new PurchaseVideoDialog();
      dialog.show(fragmentManager, TAG);
    }

    // Returning false reports the click as not handled, so the preference's default click handling
    // still runs.
    return false;
  }

  @Override
  public final void onAttach(Context context) {
    // Injection runs before super.onAttach, which registers the base class's preference listener.
    dagger.android.support.AndroidSupportInjection.inject(this);
    super.onAttach(context);
    billingClient =
        new com.gen.rxbilling.client.RxBillingImpl(new com.gen.rxbilling.connection.BillingClientFactory(context, new com.gen.rxbilling.connection.RepeatConnectionTransformer<>()));
    // The observer ties the billing client's connection to this fragment's lifecycle.
    getLifecycle().addObserver(new BillingConnectionManager(billingClient));
  }

  @Override public final void onStop() {
    super.onStop();
    // clear disposes the current subscription but leaves the container usable, so the next onStart
    // can add a new one.
    disposables.clear();
  }
}
