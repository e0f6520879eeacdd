/*
 * Shows or hides the purchase-video entry in the preference list according to device support and
 * the "video" item's state. On create it finds the entry by key, makes a click open the purchase
 * dialog, and syncs its visibility once; the hosting activity calls onVideoChanged again whenever
 * the item's state changes.
 */
package com.dravovio.eva.sipphone;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dravovio.eva.client.Capabilities;
import com.dravovio.eva.client.PurchaseVideoDialog;
import com.dravovio.eva.client.billing.Item;
import com.dravovio.eva.client.billing.Items;
import com.dravovio.eva.client.billing.State;
import com.dravovio.eva.client.video.H264Codec;

public class PreferencesFragment extends com.dravovio.eva.client.PreferencesBaseFragment {
    private PreferenceScreen mPurchaseVideoScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry is found by a key from string resources; if the list lacks it the field stays
        // null and every later add or remove is skipped.
        mPurchaseVideoScreen = (PreferenceScreen) findPreference(getResources().getString(
                R.string.purchase_video_category_key));
        if (mPurchaseVideoScreen != null) {
            mPurchaseVideoScreen
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            new PurchaseVideoDialog().show(getParentFragmentManager(), null);
                            // Returning false leaves the click unconsumed, so the preference's
                            // default handling still runs after the dialog is shown.
                            return false;
                        }
                    });
            // Syncs visibility once at creation; later updates arrive from the activity.
            onVideoChanged();
        }
    }

    public void onVideoChanged() {
        // The base class update runs first, even when the purchase entry is absent.
        updateVideoCategory();
        if (mPurchaseVideoScreen != null) {
            // The entry stays only when video is supported, a color format is set and the item is
            // in state NO; e.g. a supported device with no "video" item gets the entry removed.
            if (Capabilities.isVideoSupported() && H264Codec.isColorFormatSet()
                    && !removePurchaseVideo()) {
                getPreferenceScreen().addPreference(mPurchaseVideoScreen);
            } else {
                getPreferenceScreen().removePreference(mPurchaseVideoScreen);
            }
        }
    }

    private boolean removePurchaseVideo() {
        final Item item = Items.getItem("video");
        // True, meaning remove, when the item is missing or in any state other than NO.
        return item == null || item.getState() != State.NO;
    }
}
