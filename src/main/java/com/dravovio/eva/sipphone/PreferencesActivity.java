/*
 * Extends the client preferences screen so it follows the "video" billing item and routes purchase
 * results. It creates and keeps the preferences fragment, registers as the item's listener on
 * create, and forwards each state change to the fragment so the purchase entry is refreshed.
 * Purchase helpers register keyed by hash code, receive activity results whose request code
 * matches, and are disposed on destroy.
 */
package com.dravovio.eva.sipphone;

import android.content.Intent;
import android.os.Bundle;

import com.dravovio.eva.client.billing.Item;
import com.dravovio.eva.client.billing.Items;
import com.dravovio.eva.client.billing.OnStateChangedListener;
import com.dravovio.eva.client.billing.PurchaseHandler;
import com.dravovio.eva.client.billing.PurchaseHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesActivity extends com.dravovio.eva.client.PreferencesActivity
        implements OnStateChangedListener, PurchaseHandler {
    private PreferencesFragment mFragment;
    private Map<Integer, PurchaseHelper> mHelpers = new ConcurrentHashMap<Integer, PurchaseHelper>();
    private Item mItem;

    /**
     * Keeps the created fragment so onStateChanged can reach it; each call replaces the stored
     * reference.
     */
    protected PreferencesFragment createFragment() {
        mFragment = new PreferencesFragment();
        return mFragment;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result goes to the helper whose hashCode equals the request code; with no such helper,
        // or if it declines, the superclass handles it.
        final PurchaseHelper helper = mHelpers.get(requestCode);
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the main screen, the item is fetched without checking video support; the fragment
        // applies that check when it updates.
        mItem = Items.getItem("video");
        if (mItem != null) {
            mItem.register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Helpers are disposed and removed before the item listener is dropped and super.onDestroy
        // runs.
        synchronized (mHelpers) {
            for (PurchaseHelper helper : mHelpers.values()) {
                helper.dispose();
            }
            mHelpers.clear();
        }
        if (mItem != null) {
            mItem.unregister(this);
            mItem = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStateChanged() {
        // Relies on createFragment having run, since mFragment is set nowhere else.
        mFragment.onVideoChanged();
    }

    @Override
    public void register(PurchaseHelper helper) {
        mHelpers.put(helper.hashCode(), helper);
    }

    @Override
    public void unregister(PurchaseHelper helper) {
        mHelpers.remove(helper.hashCode());
    }
}
