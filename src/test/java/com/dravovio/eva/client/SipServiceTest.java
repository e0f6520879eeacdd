/*
 * Robolectric tests that run SipService against an in-process SipTestServer. They check
 * registration through the notifications the service posts, the alarms it schedules and the
 * requests the server accepted. setUp clears statics, starts a server for user 100 with password
 * secret, saves that account, and leaves a sticky broadcast reporting Wi-Fi connected. Each test
 * starts the service with start(), then drives it with further start commands or broadcasts.
 * Results arrive asynchronously, so tests wait with await. tearDown destroys any service still
 * held and closes the server.
 */
package com.dravovio.eva.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dravovio.eva.sipphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/** J10, J11, J21: SipService registers the saved account with a local registrar through sofiasipjni. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    private App app;
    private SipTestServer server;
    private ServiceController<SipService> service;
    private NetworkInfo wifi;

    @Before
    public void setUp() throws Exception {
        // Clears state kept in statics by earlier tests before anything reads preferences.
        TestSupport.resetStatics();
        app = (App) RuntimeEnvironment.getApplication();
        server = new SipTestServer("100", "secret");
        saveAccount(server, "secret");
        // The connectivity broadcast the system keeps sticky; SipService starts the agent on it.
        wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi));
    }

    @After
    public void tearDown() {
        // A test that already destroyed the service sets the field to null, so it is not destroyed
        // twice.
        if (service != null) {
            service.destroy();
        }
        server.close();
    }

    /**
     * The user is always 100 to match the server; only the password varies, so a wrong one makes
     * every REGISTER end in a 401.
     */
    private static void saveAccount(SipTestServer server, String password) {
        Preferences.getInstance().edit().putString(R.string.account_user_key, "100")
                .putString(R.string.account_password_key, password)
                .putString(R.string.account_server_key, server.address()).commit();
    }

    /** As HomeActivity does: startService(ACTION_START). */
    private void start() {
        // create() followed by one start command with startId 1; later commands go through the
        // same controller, so they reach this same service instance.
        service = Robolectric.buildService(SipService.class, new Intent(SipService.ACTION_START)).create().startCommand(0, 1);
    }

    private void send(String action) {
        // Delivers another start command to the service that already exists, as a further
        // startService call would.
        service.withIntent(new Intent(action)).startCommand(0, 2);
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 s, then asserts once more, so a failure names the
     * state that never came.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Returns the title of the notification posted under id, or null if none is posted; these
     * tests read id 1 for registration and id 3 for voicemail.
     */
    private String title(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void registersWithDigestReRegistersOnAlarmAndUnregistersOnStop() throws Exception {
        start();
        await("registered", () -> "Registered".equals(title(1)));
        assertEquals("REGISTER 3600", server.accepted.get(0));
        // After a successful registration the repeating alarm fires every 10 minutes; after a
        // failed one it fires every 10 s, as the next test checks.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(10 * 60000L, alarm.interval);

        // Fires the alarm by hand: the intent saved in its PendingIntent reaches the service as a
        // start command.
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        // Two or more accepted "REGISTER 3600" entries mean the alarm caused a fresh registration.
        await("re-registered", () -> server.accepted.stream().filter("REGISTER 3600"::equals).count() >= 2);

        send(SipService.ACTION_STOP);
        // The unregistration is awaited only after both stop and destroy. The field is cleared so
        // tearDown does not destroy the service again.
        service.destroy();
        service = null;
        await("unregistered", () -> server.accepted.contains("REGISTER 0"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void wrongPasswordFailsRetriesFastInForegroundAndChangedAccountRegisters() throws Exception {
        saveAccount(server, "wrong");
        start();
        // ACTION_ACTIVE is sent before the failure, and the interval checked below is the 10 s
        // retry.
        send(SipService.ACTION_ACTIVE);
        await("failed", () -> "Registration failed".equals(title(1)));
        assertEquals(10000L, alarms().getNextScheduledAlarm().interval);
        // Empty because every REGISTER with the wrong digest was answered 401, and the server logs
        // only accepted requests.
        assertTrue(server.accepted.isEmpty());

        saveAccount(server, "secret");
        // ACTION_CHANGED makes the service pick up the saved password and register again.
        send(SipService.ACTION_CHANGED);
        await("registered", () -> "Registered".equals(title(1)));
    }

    @Test
    public void networkLossStopsAgentAndReconnectRegistersAgain() throws Exception {
        start();
        await("registered", () -> "Registered".equals(title(1)));
        // noConnectivity set to true reports the network lost; idling the main looper delivers the
        // broadcast before the notification is read.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not registered", title(1));
        await("unregistered", () -> server.accepted.contains("REGISTER 0"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi));
        shadowOf(Looper.getMainLooper()).idle();
        // Compares positions in the list, so only a "REGISTER 3600" after the unregistration
        // counts, not the first one.
        await("registered again", () -> server.accepted.lastIndexOf("REGISTER 3600") > server.accepted.indexOf("REGISTER 0"));
    }

    @Test
    public void waitingMessagesShowVoicemailNotification() throws Exception {
        start();
        // The server answers the message-summary SUBSCRIBE with a NOTIFY carrying Voice-Message
        // 2/0, which shows up as notification 3.
        await("voicemail", () -> "Voicemail".equals(title(3)));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("2/0", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(VoiceMailActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(server.accepted.contains("SUBSCRIBE 3600"));
    }

    @Test
    public void sipLogLevelFromDebugSettingsReachesSofiaLog() throws Exception {
        // Debug mode and log level 9 are saved together before start; the log under tag SofiaSip
        // must then contain the REGISTER traffic.
        Preferences.getInstance().edit().putTrue(R.string.debug_mode_key).putString(R.string.sip_log_level_key, "9").commit();
        start();
        await("registered", () -> "Registered".equals(title(1)));
        assertTrue(ShadowLog.getLogsForTag("SofiaSip").stream().anyMatch(l -> l.msg.contains("REGISTER")));
    }
}
