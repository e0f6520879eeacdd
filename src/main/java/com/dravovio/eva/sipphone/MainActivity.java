/*
 * Extends the client main screen with ads and a purchasable video feature. On create, when video
 * is supported and an H.264 color format is set, it looks up the "video" billing item, registers
 * for its state changes and may offer the purchase dialog, which appears once per process until
 * the exit menu item re-arms it. Each state change refreshes the dialer page and re-checks the
 * offer. Purchase helpers register here keyed by hash code so activity results reach them, and on
 * destroy every helper is disposed before the item listener is dropped.
 */
package com.dravovio.eva.sipphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.dravovio.eva.client.Capabilities;
import com.dravovio.eva.client.DialerFragment;
import com.dravovio.eva.client.PurchaseVideoDialog;
import com.dravovio.eva.client.billing.Item;
import com.dravovio.eva.client.billing.Items;
import com.dravovio.eva.client.billing.OnStateChangedListener;
import com.dravovio.eva.client.billing.PurchaseHandler;
import com.dravovio.eva.client.billing.PurchaseHelper;
import com.dravovio.eva.client.billing.State;
import com.dravovio.eva.client.video.H264Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends com.dravovio.eva.client.MainActivity
        implements OnStateChangedListener, PurchaseHandler {
    /**
     * Shared by every instance of this activity: true means the purchase-video dialog may still be
     * shown; the first showing clears it and the exit menu item sets it again.
     */
    private static Boolean sShow = true;
    private AdMob mAdMob = new AdMob();
    /**
     * Helpers are keyed by their hashCode, and a concurrent map keeps register and unregister
     * calls from different threads from corrupting it.
     */
    private Map<Integer, PurchaseHelper> mHelpers = new ConcurrentHashMap<Integer, PurchaseHelper>();
    /**
     * The "video" billing item; it stays null when video is unsupported, the color format is unset
     * or Items has no such item.
     */
    private Item mItem;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The request code is the lookup key, so a helper is found only when the code equals its
        // hashCode; otherwise, or when the helper declines the result, the superclass handles it.
        final PurchaseHelper helper = mHelpers.get(requestCode);
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdMob.create(this);
        // Both checks must pass before the item is fetched; otherwise mItem stays null and this
        // activity never registers as the item's listener.
        if (Capabilities.isVideoSupported() && H264Codec.isColorFormatSet()) {
            mItem = Items.getItem("video");
            if (mItem != null) {
                mItem.register(this);
                showActivateVideoDialog();
            }
        }
    }

    @Override
    public void onDestroy() {
        mAdMob.destroy();
        // Each registered helper is disposed and then the map is emptied, so no later activity
        // result is routed to a disposed helper.
        synchronized (mHelpers) {
            for (PurchaseHelper helper : mHelpers.values()) {
                helper.dispose();
            }
            mHelpers.clear();
        }
        // Detaching from the item before super.onDestroy runs, and nulling the field, leaves no
        // listener link to a destroyed screen.
        if (mItem != null) {
            mItem.unregister(this);
            mItem = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Exit re-arms the shared dialog flag and then falls through to default, so the
            // superclass still handles the exit itself.
            case R.id.exit:
                sShow = true;
            default:
                result = super.onOptionsItemSelected(item);
                break;
            // Handled entirely here without the superclass, so result stays true.
            case R.id.remove_ads:
                mAdMob.remove(this, this);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        mAdMob.pause();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem removeAds = menu.findItem(R.id.remove_ads);
        if (removeAds != null) {
            // The entry is visible only while the ad helper reports that ads can be removed; a
            // menu without this item is left unchanged.
            removeAds.setVisible(mAdMob.canBeRemoved());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdMob.resume();
    }

    @Override
    public void onStateChanged() {
        // Builds the tag that the ViewPager fragment adapter gives the page at position 0, e.g.
        // "android:switcher:<pager id>:0", to find the dialer fragment.
        final String tag = String.format("android:switcher:%d:%d", R.id.pager, 0);
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof DialerFragment) {
            DialerFragment dialer = (DialerFragment) fragment;
            dialer.onVideoEnabledChanged();
        }
        // Runs on every state change, so the offer appears if the item is in state NO while the
        // shared flag is still set.
        showActivateVideoDialog();
    }

    @Override
    public void register(PurchaseHelper helper) {
        // A second helper with an equal hash code replaces the first under the same key.
        mHelpers.put(helper.hashCode(), helper);
    }

    private void showActivateVideoDialog() {
        // Reads mItem without a null check; onCreate calls this only after confirming mItem is
        // set.
        if (mItem.getState() == State.NO) {
            synchronized (sShow) {
                // Clearing the flag before showing means later calls skip the dialog until exit
                // sets it true again.
                if (sShow) {
                    sShow = false;
                    new PurchaseVideoDialog().show(getSupportFragmentManager(), null);
                }
            }
        }
    }

    @Override
    public void unregister(PurchaseHelper helper) {
        // Removal is by hash code, so any helper stored under the same key is dropped too.
        mHelpers.remove(helper.hashCode());
    }
}
