/*
 * Robolectric tests that start MainActivity and drive its two-tab pager, dialer keys, contact list
 * and number chooser, then check the intents and service actions that come out. setUp resets
 * statics and installs a fresh test contacts provider, so contacts added in one test never reach
 * the next. Work that finishes on other threads is awaited by polling the main looper. Intents
 * already started are drained before the action under test, so nextActivity returns only what that
 * action launched.
 */
package com.dravovio.eva.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.dravovio.eva.sipphone.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCallLogCalls;

/** J4/J5 main screen parts, J19 dialer tab, J20 contacts tab and J13's caller lookup. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * The running application, used for shadows, permission grants and the started-intent queues.
     */
    private Application app;
    /**
     * Each test fills this provider before starting the activity, since the contact list loads
     * when the activity starts.
     */
    private TestContactsProvider contacts;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        contacts = TestContactsProvider.install();
        // Marks the app as already exempt from battery optimisation, so start-up does not add that
        // settings request to the started activities.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Grants are made before start() so the activity and its loaders see them from their first
     * check.
     */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, and idling afterwards runs
        // the tasks posted during that.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws away every activity launched during start-up, such as permission or wizard
        // screens, so later checks see only what the test itself triggers.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        return activity;
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds; loaders and the call log read run on threads. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. The condition is checked before each
        // sleep, so one that already holds costs no wait.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check gives a plain failure message when the loop ran out rather than the
        // condition becoming true.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void click(MainActivity activity, int... ids) {
        // Views are clicked in the given order, which matters for keys such as delete that act on
        // what came before.
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * A call must go to OutgoingCallActivity, and the scheme and number are compared separately.
     * "sip:13*" splits into scheme "sip" and part "13*".
     */
    private static void assertCall(Intent call, String scheme, String number) {
        assertEquals(OutgoingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(scheme, call.getData().getScheme());
        assertEquals(number, call.getData().getSchemeSpecificPart());
    }

    @Test
    public void mainScreenShowsBothTabsAndDrivesSipService() {
        // The controller is kept so the test can pause the activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertNotNull(((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getIcon());
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof Dialer);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof ContactsFragment);
        // Taking the first two started services shows the start action followed by the active
        // action.
        assertEquals(SipService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals(SipService.ACTION_ACTIVE, shadowOf(app).getNextStartedService().getAction());
        // Pausing the activity sends the passive action.
        controller.pause();
        assertEquals(SipService.ACTION_PASSIVE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void launchChainAsksMissingPermissionsThenOpensAccountWizard() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission request is awaited because it comes after work that finishes on another
        // thread.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains start-up activities so that only the launch after the permission result is
        // checked.
        while (nextActivity() != null) { }
        // An empty result under request code 2 is enough for the launch chain to move on to the
        // account wizard.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(AccountMasterActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuOpensEachScreenAndExitStopsService() {
        MainActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // With the first tab showing, the add-account item is hidden. Moving the pager to the
        // contacts tab and rebuilding the menu makes it visible.
        assertFalse(menu.findItem(R.id.add_account).isVisible());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.add_account).isVisible());
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), nextActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.account_master);
        assertEquals(AccountMasterActivity.class.getName(), nextActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.add_account);
        Intent insert = nextActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PreferencesActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Drains the services started so far so that the next one taken is the one sent by exit.
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(activity).clickMenuItem(R.id.exit);
        assertEquals(SipService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertTrue(activity.isFinishing());
        // The About screen's text is checked on a separately started activity, not on the intent
        // started from the menu.
        android.view.ViewGroup about = Robolectric.setupActivity(AboutActivity.class).findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.about_text), ((TextView) about.getChildAt(0)).getText().toString());
    }

    @Test
    public void typedDigitsPlaceAudioCallToThatNumber() {
        MainActivity activity = start();
        // Worked example: 1 and 2 give "12", delete drops the 2, then 3 and star give "13*".
        click(activity, R.id.one_button, R.id.two_button, R.id.delete_button, R.id.three_button, R.id.star_button);
        click(activity, R.id.dial_audio_button);
        Intent call = nextActivity();
        assertCall(call, "sip", "13*");
        assertFalse(call.getBooleanExtra(Extras.VIDEO, false));
        // The video dial button stays hidden in this setup, where no video encoder is registered.
        assertEquals(View.GONE, activity.findViewById(R.id.dial_video_button).getVisibility());
    }

    @Test
    public void emptyDialPressRecallsLastOutgoingCallFromCallLog() throws Exception {
        // The shadow call log will report this number as the last outgoing call, and READ_CALL_LOG
        // is granted so it may be read.
        ShadowCallLogCalls.setLastOutgoingCall("5551234");
        grant("android.permission.READ_CALL_LOG");
        MainActivity activity = start();
        EditText digits = activity.findViewById(R.id.digits_edit);
        // The call log is read on another thread and its result may arrive after a press. Pressing
        // again while the field is still empty retries until the number shows up.
        await(() -> {
            if (digits.length() == 0) {
                click(activity, R.id.dial_audio_button);
            }
            return digits.length() > 0;
        });
        assertEquals("5551234", digits.getText().toString());
        // A press on an empty field only fills in the last number and does not place a call. A
        // second press dials it.
        assertNull(nextActivity());
        click(activity, R.id.dial_audio_button);
        assertCall(nextActivity(), "sip", "5551234");
    }

    @Test
    public void withoutCallLogPermissionAndNoContactsTabsStayEmpty() throws Exception {
        // A last outgoing call exists, but READ_CALL_LOG is not granted, so the empty press must
        // not fill it in.
        ShadowCallLogCalls.setLastOutgoingCall("5551234");
        grant("android.permission.READ_CONTACTS");
        MainActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        // A fixed wait stands in for await, because the expected end state, empty, is also the
        // state at the start.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.dial_audio_button);
        assertEquals(0, ((EditText) activity.findViewById(R.id.digits_edit)).length());
        assertNull(nextActivity());
        // Only READ_CONTACTS is granted and the provider holds no contacts, so the list stays at
        // zero rows.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void voicemailLongPressCallsNumberFromSettings() {
        // The voicemail number is stored directly in default preferences under the key the dialer
        // reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("account_voicemail", "*97").commit();
        MainActivity activity = start();
        // A long press on the 1 key starts VoiceMailActivity with a voicemail: URI built from the
        // stored "*97".
        activity.findViewById(R.id.one_button).performLongClick();
        Intent call = nextActivity();
        assertEquals(VoiceMailActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("voicemail:*97", call.getData().toString());
    }

    @Test
    public void contactWithTwoNumbersAsksWhichAndCallsTheChosenOne() throws Exception {
        // The "name" row sets the display name. The phone and SIP rows become the numbers, shown
        // joined by ", " in insertion order.
        contacts.add(1, "Alice", "name", "Alice");
        contacts.add(1, "Alice", "phone_v2", "5551000");
        contacts.add(1, "Alice", "sip_address", "alice@127.0.0.1");
        grant("android.permission.READ_CONTACTS");
        MainActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Alice", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("5551000, alice@127.0.0.1", ((TextView) row.findViewById(R.id.phones)).getText().toString());

        // A changed contact clears the cache, so the row shows the new number.
        contacts.add(1, "Alice", "phone_v2", "5552000");
        // Passing the old row back as convertView checks that a reused view is bound again from
        // the cache after the change, not left showing its old text.
        row = list.getAdapter().getView(0, row, list);
        assertEquals("5551000, alice@127.0.0.1, 5552000", ((TextView) row.findViewById(R.id.phones)).getText().toString());

        row.findViewById(R.id.contact_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser dialog is found by the tag "key1".
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("key1");
        ListView numbers = ((AlertDialog) chooser.getDialog()).getListView();
        // Three entries, one for each number or address the contact now holds.
        assertEquals(3, numbers.getAdapter().getCount());
        View first = numbers.getAdapter().getView(0, null, numbers);
        // A recycled row acts on the entry it shows now.
        numbers.getAdapter().getView(1, first, numbers).findViewById(R.id.address_button).performClick();
        assertCall(nextActivity(), "sip", "alice@127.0.0.1");
    }

    @Test
    public void numberChooserRestoredWithoutItsListenerCloses() throws Exception {
        contacts.add(1, "Alice", "phone_v2", "5551000");
        grant("android.permission.READ_CONTACTS");
        // The controller is kept so the activity can be recreated below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = controller.get().findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.contact_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("key1"));
        // A rotation restores the dialog, but only the adapter hands it a listener.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the chooser has no listener to act through, so it removes itself instead
        // of staying open.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("key1"));
    }

    @Test
    public void contactRowsClosePhotoStreamsAndRecycledRowDropsOldNumbers() throws Exception {
        contacts.add(1, "Alice", "phone_v2", "5551000");
        contacts.add(2, "Bob", "phone_v2", "5552000");
        // A photo data row for contact 1 with a thumbnail URI and a full-size URI, so the row
        // loads both images.
        android.content.ContentValues photo = new android.content.ContentValues();
        photo.put("contact_id", 1);
        photo.put("lookup", "key1");
        photo.put("display_name", "Alice");
        photo.put("mimetype", "vnd.android.cursor.item/photo");
        photo.put("photo_thumb_uri", "content://photos/1/thumb");
        photo.put("photo_uri", "content://photos/1");
        contacts.insert(ContactsContract.Data.CONTENT_URI, photo);
        // Flag 0 belongs to the thumbnail stream and flag 1 to the full photo. Each overridden
        // close() sets its flag.
        boolean[] closed = new boolean[2];
        for (int i = 0; i < 2; i++) {
            int stream = i;
            // Opening either URI through the resolver returns the matching empty stream, which
            // close() then marks.
            shadowOf(app.getContentResolver()).registerInputStream(android.net.Uri.parse(i == 0 ? "content://photos/1/thumb" : "content://photos/1"),
                    new java.io.ByteArrayInputStream(new byte[0]) {
                        @Override
                        public void close() {
                            closed[stream] = true;
                        }
                    });
        }
        grant("android.permission.READ_CONTACTS");
        MainActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("5551000", ((TextView) row.findViewById(R.id.phones)).getText().toString());
        // Both streams were closed once the first row was built.
        assertTrue(closed[0] && closed[1]);

        // Without permission Bob is not found: his row must not keep Alice's number.
        shadowOf(app).denyPermissions("android.permission.READ_CONTACTS");
        row = list.getAdapter().getView(1, row, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.phones)).getText().toString());
    }

    @Test
    public void callerLookupFindsContactNameBySipAddress() {
        contacts.add(7, "Bob", "name", "Bob");
        contacts.add(7, "Bob", "sip_address", "bob");
        grant("android.permission.READ_CONTACTS");
        CallSignal[] signal = new CallSignal[1];
        // The callback keeps the last signal the lookup sends, so the test can read its type after
        // run().
        ContactLookup lookup = new ContactLookup(new ContactCache(app), s -> signal[0] = s);
        // The address is stored as "bob", while the incoming URI also carries a scheme and a host.
        lookup.uri = "sip:bob@127.0.0.1";
        // run() is called directly, so the lookup runs on the test thread with no looper wait.
        lookup.run();
        assertEquals("Bob", lookup.displayName);
        // After a name is found, the lookup sends a signal of type 101 through the callback.
        assertEquals(101, signal[0].type);
    }
}
