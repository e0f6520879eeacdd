/*
 * Robolectric tests of MainActivity's purchase gates: the LiveData values for video and ad
 * removal, the ad banner they control, and the video purchase offer. Both tests start the activity
 * and wait until the video gate has a value, since the purchase query answers on another thread.
 * The first test registers an H.264 encoder and a color format so the offer appears, answers it,
 * and starts again to see it does not come back. The second test, with neither, sees no offer and
 * sets the gates by hand to show the banner react.
 */
package com.dravovio.eva.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dravovio.eva.sipphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J4's purchase step and J6: the shared gates follow the unpaid billing stand-in, the video offer shows once. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGatesTest {
    /**
     * Cast to App so the tests can reach its shared liveFlag.
     */
    private App app;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /** The purchase query runs on Rx's io thread and lands on the main looper. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds of waiting.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null value means the purchase query has not answered yet, so the gates are only
        // checked after this.
        await(() -> main.videoPurchased.getValue() != null);
        return main;
    }

    private static Intent lastStarted(MainActivity main) {
        Intent last = null;
        // Drains every started activity and keeps only the last, which is the newest launch in the
        // chain.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void unpaidStartSharesGatesShowsAdAndOffersVideoOnce() throws InterruptedException {
        // The encoder and the stored color format make video usable, so the start-up chain offers
        // the purchase.
        TestSupport.addH264Encoder();
        Preferences.getInstance().edit().putString(R.string.h264_90000_color_format_key, "21").commit();
        MainActivity main = startMain();

        // The activity holds the application's LiveData object itself, so a value set through
        // either reference is seen by both.
        assertSame(app.liveFlag, main.videoPurchased);
        assertEquals(Boolean.FALSE, main.adsDisabled.getValue());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_mob_view).getVisibility());

        PurchaseVideoDialog offer = (PurchaseVideoDialog) main.getSupportFragmentManager()
                .findFragmentByTag(PurchaseVideoDialog.class.getSimpleName());
        assertNotNull(offer);
        // The offer reports back through the same shared gate object.
        assertSame(main.videoPurchased, offer.callController);
        // "Yes": billing refuses the purchase, and the launch goes on as after "No": the battery-optimisation request.
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, lastStarted(main).getAction());

        // A second start within the same test gets no offer, because it is shown only once.
        MainActivity again = startMain();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(PurchaseVideoDialog.class.getSimpleName()));
    }

    @Test
    public void removeAdsIsOfferedButCannotCompleteWithoutStore() throws InterruptedException {
        MainActivity main = startMain();
        // No encoder is registered here, so no video offer is shown at start.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PurchaseVideoDialog.class.getSimpleName()));
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.remove_ads)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, main.adsDisabled.getValue());
        // The failed purchase leaves the ad gate false and does not finish the activity.
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_mob_view).getVisibility());

        // A purchase, set by the test alone: the shared gates turn true and the banner goes.
        main.adsDisabled.setValue(true);
        // Because liveFlag is the same object as videoPurchased, setting it on the application is
        // enough for the activity to read TRUE.
        app.liveFlag.setValue(true);
        assertEquals(View.GONE, main.findViewById(R.id.ad_mob_view).getVisibility());
        assertEquals(Boolean.TRUE, main.videoPurchased.getValue());
    }
}
