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

/**
 * Adds in-app purchase checks: video shows only when bought, and the purchase entry shows
 * otherwise.
 */
public class PreferencesFragment extends PreferencesBaseFragment {

  public AdFreeGate noAdsController;
  public VideoPurchaseGate videoController;

  private final b.a.b.a_2 disposables = new b.a.b.a_2();
  @Override public final void b() {
    super.b();

    // Each b() queries "inapp" purchases. The subscription is held in disposables and cleared in
    // c().
    disposables.a(billingClient.a("inapp")
        .a(b.a.a.b.a_2.a())
        .b(b.a.h.a_2.a())
        .a(this::handlePurchases, PreferencesFragment::logPurchaseError));
  }

  private static void logPurchaseError(Throwable e) {
    Log.e("PreferencesFragment", "Error get purchases.", e);
  }

  /**
   * A product counts as bought only when c() is 1, and a product missing from the list counts as
   * not bought. A null list leaves both controllers unchanged.
   */
  private void handlePurchases(List<com.android.billingclient.api.i> purchases) {
    if (purchases != null) {
      boolean isAdFre = false;
      boolean isVideo = false;
      for (com.android.billingclient.api.i purchase : purchases) {
        if ("no_ads".equals(purchase.a())) {
          isAdFre = purchase.c() == 1;
        } else if ("video".equals(purchase.a())) {
          isVideo = purchase.c() == 1;
        }
      }

      noAdsController.setPurchased(isAdFre);
      videoController.setPurchased(isVideo);
    }
  }

  private PreferenceScreen purchaseVideoCategory;
  private com.gen.rxbilling.a.b_2 billingClient;

  @Override public final void a(Bundle bundle) {
    super.a(bundle);

    purchaseVideoCategory = (PreferenceScreen) findPreferenceById(R.string.purchase_video_category_key);
    if (purchaseVideoCategory != null) {
      purchaseVideoCategory.m_3 = this::showUpgradeDialog;
      videoController.observe(this, this::updatePurchaseVisibility);
    }
  }

  @Override protected final boolean isVideoAvailable() {
    // A null purchase state counts as not bought.
    return super.isVideoAvailable() && Boolean.TRUE.equals(videoController.getPurchased());
  }

  private void updatePurchaseVisibility(Boolean hasVideo) {
    updateVideoCategory();

    if (purchaseVideoCategory != null) {
      // The purchase entry appears only when the hardware supports video and hasVideo is exactly
      // FALSE. A null value hides it.
      if (H264Codec.hasNonAllwinnerEncoder() && H264Codec.isColorFormatSet()
          && Boolean.FALSE.equals(hasVideo)) {
        V().a(purchaseVideoCategory);
      } else {
        V().b(purchaseVideoCategory);
      }
    }
  }

  private boolean showUpgradeDialog(Preference preference) {
    final androidx.f.a.i fragmentManager = B;
    final String TAG = PurchaseVideoDialog.class.getSimpleName();
    // The tag lookup prevents opening a second copy of the dialog.
    if (fragmentManager != null
        && fragmentManager.a(TAG) == null) {
      PurchaseVideoDialog dialog = new PurchaseVideoDialog();
      dialog.a(fragmentManager, TAG);
    }

    return false;
  }

  @Override
  public final void a(Context context) {
    a.a.a.a_2.a(this);
    super.a(context);
    billingClient =
        new com.gen.rxbilling.a.c_2(new com.gen.rxbilling.b.a_2(context, new com.gen.rxbilling.b.c_2<>()));
    e().a(new BillingConnectionManager(billingClient));
  }

  @Override public final void c() {
    super.c();
    disposables.b();
  }
}
