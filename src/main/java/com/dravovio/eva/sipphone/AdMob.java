package com.dravovio.eva.sipphone;

import android.app.Activity;

import com.dravovio.eva.client.AdBannerController;
import com.dravovio.eva.client.billing.Item;
import com.dravovio.eva.client.billing.Items;
import com.dravovio.eva.client.billing.PurchaseHandler;
import com.dravovio.eva.client.billing.PurchaseItem;
import com.dravovio.eva.client.billing.State;

/**
 * The banner of these screens, over the live AdBannerController and the banner view their base
 * screen inflates. It shows until the no_ads item is owned.
 */
final class AdMob {
    private final AdBannerController mController = new AdBannerController();

    void create(Activity activity) {
        mController.setAdView(activity.findViewById(R.id.ad_mob_view));
        if (canBeRemoved()) {
            mController.loadAd();
        }
    }

    void destroy() {
        mController.destroy();
    }

    void pause() {
        mController.pause();
    }

    void resume() {
        mController.resume();
    }

    boolean canBeRemoved() {
        final Item item = Items.getItem(Items.SKU_NO_ADS);
        return item != null && item.getState() != State.YES;
    }

    void remove(Activity activity, PurchaseHandler handler) {
        PurchaseItem.run(activity, handler, Items.getItem(Items.SKU_NO_ADS));
    }
}
