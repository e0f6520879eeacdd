/*
 * Drives the account wizard screens and checks what they write to the default shared preferences
 * and which screens and service they start. chooseLocalProvider walks the provider list to the
 * local test provider's row and returns the intent for the next screen. The manual tests build the
 * selector or credentials screen from that intent. The provisioning tests instead pick position 0
 * and point the setup URL at a local HTTP server through a system property, which they restore in
 * a finally block. Sign-in finishes its screen only after later main-looper work, so waitFinished
 * polls for it.
 */
package com.dravovio.eva.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dravovio.eva.sipphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provisioning.ProvisioningServer;

/** J7 account wizard and J8 automatic provisioning. */
@RunWith(RobolectricTestRunner.class)
public class AccountWizardTest {
    /**
     * The app's default preferences, which the wizard screens write and the assertions read;
     * fetched only after the statics are reset.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs before the preferences are fetched, so every test starts from reset static state.
        TestSupport.resetStatics();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The wizard's list, then the local provider's row: the intent the wizard hands to the next screen. */
    private Intent chooseLocalProvider() {
        // Setting auto_configured first lets the assertion right after startup show that opening
        // the wizard removes the flag.
        prefs.edit().putBoolean("auto_configured", true).commit();
        AccountMasterActivity wizard = Robolectric.setupActivity(AccountMasterActivity.class);
        assertFalse(prefs.contains("auto_configured"));
        ListView list = wizard.getListView();
        // Two rows: automatic setup at position 0 and the local provider at position 1.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 (automatic setup) is hidden; row 1 is the local provider.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Local test server", ((TextView) row.findViewById(R.id.provider_title)).getText().toString());
        // Clicking position 1 makes the wizard start the selector screen, carrying the provider's
        // domain as the "domain" extra.
        list.performItemClick(row, 1, 1);
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(AccountMasterSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1", next.getStringExtra("domain"));
        return next;
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, running queued main-looper work on each pass,
     * because the screen finishes from work that reaches the main looper later. Fails the test if
     * the screen never finishes.
     */
    private static void waitFinished(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("screen did not finish", activity.isFinishing());
    }

    /**
     * The next service started from the application must carry SipService.ACTION_CHANGED, the
     * reload a saved account triggers.
     */
    private static void assertAccountReload() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(SipService.ACTION_CHANGED, service.getAction());
    }

    @Test
    public void selectorNoOpensCredentialsAndSignupPage() {
        AccountMasterSelectorActivity selector =
                Robolectric.buildActivity(AccountMasterSelectorActivity.class, chooseLocalProvider()).setup().get();
        // The no button starts two activities: a VIEW intent for the provider's signup page, then
        // the credentials screen.
        selector.findViewById(R.id.no_button).performClick();
        // Robolectric hands back the last started screen first.
        Intent signup = shadowOf(selector).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signup.getAction());
        assertEquals("http://127.0.0.1/signup", signup.getDataString());
        assertEquals(AccountMasterCredActivity.class.getName(),
                shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void credentialsAreSavedAndServiceReloads() throws Exception {
        AccountMasterSelectorActivity selector =
                Robolectric.buildActivity(AccountMasterSelectorActivity.class, chooseLocalProvider()).setup().get();
        // The yes button starts the credentials screen directly, with the chosen provider's
        // extras.
        selector.findViewById(R.id.yes_button).performClick();
        Intent credIntent = shadowOf(selector).getNextStartedActivity();
        AccountMasterCredActivity cred = Robolectric.buildActivity(AccountMasterCredActivity.class, credIntent).setup().get();
        ((EditText) cred.findViewById(R.id.username)).setText("alice");
        ((EditText) cred.findViewById(R.id.password)).setText("secret");
        ((EditText) cred.findViewById(R.id.name)).setText("Alice");
        cred.findViewById(R.id.sign_in_button).performClick();
        waitFinished(cred);
        // The three typed fields are stored as entered, and the server comes from the intent's
        // domain extra.
        assertEquals("alice", prefs.getString("account_user", null));
        assertEquals("secret", prefs.getString("account_password", null));
        assertEquals("Alice", prefs.getString("account_name", null));
        assertEquals("127.0.0.1", Preferences.getInstance().getAccountServer());
        assertTrue(prefs.getBoolean("auto_configured", false));
        assertAccountReload();
    }

    @Test
    public void emptyUserNameIsRefused() {
        // setClass retargets the wizard's intent at the credentials screen, skipping the selector
        // but keeping the domain extra.
        AccountMasterCredActivity cred = Robolectric.buildActivity(AccountMasterCredActivity.class,
                chooseLocalProvider().setClass(RuntimeEnvironment.getApplication(), AccountMasterCredActivity.class))
                .setup().get();
        ((EditText) cred.findViewById(R.id.password)).setText("secret");
        cred.findViewById(R.id.sign_in_button).performClick();
        // Runs the click's main-looper work before the field errors are read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText user = cred.findViewById(R.id.username);
        // Only the empty user field gets the required-field error; the form stays visible, the
        // screen stays open and nothing is saved.
        assertEquals(cred.getString(R.string.error_field_required), user.getError().toString());
        assertNull(((EditText) cred.findViewById(R.id.password)).getError());
        assertEquals(View.VISIBLE, cred.findViewById(R.id.login_form).getVisibility());
        assertFalse(cred.isFinishing());
        assertNull(prefs.getString("account_user", null));
    }

    @Test
    public void provisioningStoresTheServersAccount() throws Exception {
        // Kept so the finally block can put the property back, or clear it if it was unset.
        String setting = System.getProperty(Constants.SETUP_SERVER_PROPERTY);
        try (ProvisioningServer server = new ProvisioningServer()) {
            System.setProperty(Constants.SETUP_SERVER_PROPERTY, server.address());
            // A fixed ANDROID_ID. The assertions expect it as the stored user name, and
            // ProvisioningServer.secret of it as the password.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "5eed0123");
            AccountMasterActivity wizard = Robolectric.setupActivity(AccountMasterActivity.class);
            // Position 0 starts the automatic setup screen; a click by position needs no row view.
            wizard.getListView().performItemClick(null, 0, 0);
            Intent autoIntent = shadowOf(wizard).getNextStartedActivity();
            AccountMasterAutoActivity auto = Robolectric.buildActivity(AccountMasterAutoActivity.class, autoIntent).setup().get();
            ((EditText) auto.findViewById(R.id.name)).setText("Bob");
            auto.findViewById(R.id.sign_in_button).performClick();
            waitFinished(auto);
            assertEquals("5eed0123", prefs.getString("account_user", null));
            assertEquals(ProvisioningServer.secret("5eed0123"), prefs.getString("account_password", null));
            assertEquals("Bob", prefs.getString("account_name", null));
            // The provisioned server is stored as the bare host.
            assertEquals("127.0.0.1", prefs.getString("account_server", null));
            assertEquals("*97", Preferences.getInstance().getVoicemailNumber());
            assertTrue(prefs.getBoolean("auto_configured", false));
            assertAccountReload();
        } finally {
            if (setting == null) {
                System.clearProperty(Constants.SETUP_SERVER_PROPERTY);
            } else {
                System.setProperty(Constants.SETUP_SERVER_PROPERTY, setting);
            }
        }
    }

    @Test
    public void bodilessAnswerGivesNoJsonAndLeavingTheScreenEndsThePolling() throws Exception {
        // A local server on a free port (port 0) that answers every request with 204 and no body,
        // since the length -1 means none.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String setting = System.getProperty(Constants.SETUP_SERVER_PROPERTY);
        try {
            String address = "127.0.0.1:" + server.getAddress().getPort();
            // The default host in setupUrl is swapped for this server's address; fetchJson must
            // return null for the bodiless answer.
            assertNull(JsonProvider.fetchJson(Constants.setupUrl("x").replace("192.168.1.1", address), new java.util.ArrayList<>()));

            System.setProperty(Constants.SETUP_SERVER_PROPERTY, address);
            AccountMasterActivity wizard = Robolectric.setupActivity(AccountMasterActivity.class);
            wizard.getListView().performItemClick(null, 0, 0);
            org.robolectric.android.controller.ActivityController<AccountMasterAutoActivity> auto =
                    Robolectric.buildActivity(AccountMasterAutoActivity.class, shadowOf(wizard).getNextStartedActivity()).setup();
            auto.get().findViewById(R.id.sign_in_button).performClick();
            // Gives the screen's polling time to start before the screen is destroyed.
            Thread.sleep(500);
            auto.destroy();
            // The registration polls on the app's one serial task queue; it must free it.
            java.util.concurrent.CountDownLatch next = new java.util.concurrent.CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only
            // once earlier work there has ended. Reaching it within 5 s shows the polling stopped
            // when the screen was destroyed.
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(next::countDown);
            assertTrue(next.await(5, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            // Stops the server with no grace delay before the property is restored.
            server.stop(0);
            if (setting == null) {
                System.clearProperty(Constants.SETUP_SERVER_PROPERTY);
            } else {
                System.setProperty(Constants.SETUP_SERVER_PROPERTY, setting);
            }
        }
    }
}
