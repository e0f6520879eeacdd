/*
 * Boots the app under Robolectric and walks it to the screen it settles on, optionally against
 * real SIP peers, reporting what a user would see. start creates SipPeers only when eva.peers is
 * set, and stops them in a finally block. run grants permissions, saves the account when peers
 * exist, and follows the activities and services started from StartupActivity. It then prints and
 * draws the screen. With peers, it polls for the Registered notification and, if eva.call names a
 * user, dials, waits for the call to become active, and hangs up. Each wait goes through pass,
 * which moves real time and the shadowed clock together.
 */
package com.dravovio.eva.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravovio.eva.sipphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, under Robolectric: App, then StartupActivity, following the route from screen to
 * screen; prints the visible text of the screen it lands on and writes a PNG of it (eva.png, target/start.png).
 * Options (system properties): eva.accept accepts the licence; eva.peers starts kamailio and baresip on 127.0.0.1 and
 * saves account 100 there, so the app registers; eva.call=USER then calls that user (200 answers) and hangs up.
 * Not a test of the suite: run it with mvn -B test -Dtest=StartApp -Deva.accept -Deva.peers -Deva.call=200
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        SipPeers peers = System.getProperty("eva.peers") != null ? new SipPeers() : null;
        try {
            run(peers);
        } finally {
            if (peers != null) {
                peers.stop();
            }
        }
    }

    private void run(SipPeers peers) throws Exception {
        // What a user grants when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        // Reports the app as already exempt from battery optimizations, as if the user had allowed
        // it.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        if (peers != null) {
            // Saved before StartupActivity is built, so the service it leads to finds account 100
            // pointing at the kamailio port.
            Preferences.getInstance().edit().putString(R.string.account_user_key, "100")
                    .putString(R.string.account_password_key, "secret")
                    .putString(R.string.account_server_key, "127.0.0.1:" + peers.proxyPort)
                    .putTrue(R.string.auto_configured_key).commit();
        }
        Activity screen = follow(Robolectric.buildActivity(StartupActivity.class).setup().get());
        // The licence screen is passed only when eva.accept is set; otherwise it is the screen
        // that gets shown.
        if (screen instanceof LicenseActivity && System.getProperty("eva.accept") != null) {
            screen.findViewById(R.id.accept_button).performClick();
            screen = follow(screen);
        }
        show(screen, "start");
        if (peers != null) {
            Notification registration = null;
            // Up to 200 passes, about 10 s, waiting for notification 1 whose title or text
            // contains Registered.
            for (int i = 0; i < 200 && registration == null; i++) {
                pass();
                for (android.service.notification.StatusBarNotification n
                        : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                    if (n.getId() == 1 && text(n.getNotification()).contains("Registered")) {
                        registration = n.getNotification();
                    }
                }
            }
            System.out.println("Notification: " + (registration == null ? "none" : text(registration)));
        }
        String callee = System.getProperty("eva.call");
        // The call goes through the proxy port to the given user; follow then opens whatever
        // screen OutgoingCallActivity starts, which is cast to CallActivity.
        if (peers != null && callee != null) {
            Intent call = new Intent("com.dravovio.eva.client.action.OUTGOING_CALL",
                    Uri.parse("sip:" + callee + "@127.0.0.1:" + peers.proxyPort));
            CallActivity calling = (CallActivity) follow(Robolectric.buildActivity(OutgoingCallActivity.class, call).setup().get());
            // Waits up to 200 passes for the call to exist and reach ACTIVE; the picture is taken
            // either way.
            for (int i = 0; i < 200 && (calling.call == null || calling.call.state != SipCall.State.ACTIVE); i++) {
                pass();
            }
            show(calling, "call");
            calling.findViewById(R.id.hang_up).performClick();
            // Forty passes, about 2 s, give the hang-up time to reach the peer and the screen time
            // to finish.
            for (int i = 0; i < 40; i++) {
                pass();
            }
            System.out.println("Call ended: " + calling.isFinishing());
        }
    }

    /** Opens the app's screens that the current one starts, and the services it starts, until none follows. */
    private Activity follow(Activity screen) throws InterruptedException {
        // Each round lets pending work run, then starts at most one requested service. Only when
        // no service is pending does it look for a next activity: first among those started
        // through the application, then among those started from the current screen. Activities of
        // other packages are ignored. All 100 rounds always run, about 5 s, so late starts are
        // still caught.
        for (int i = 0; i < 100; i++) {
            pass();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return screen;
    }

    /**
     * Kept across calls so every service intent reaches one SipService instance.
     */
    private SipService sipService;

    private void startService(Intent intent) {
        // On first start the service is created and told the network is a connected Wi-Fi. Its
        // binder is registered so later bindService calls from screens receive it. Later intents
        // only go through onStartCommand.
        if (sipService == null) {
            sipService = Robolectric.buildService(SipService.class, intent).create().get();
            NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", connected));
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    intent.getComponent(), sipService.onBind(null));
        }
        sipService.onStartCommand(intent, 0, 1);
    }

    /** Lets background work land and moves the media clock with real time. */
    private static void pass() throws InterruptedException {
        // The real sleep lets the service and peer threads progress; the shadowed clock moves by
        // the same 50 ms so time-based work stays in step, and then the main looper runs what is
        // due.
        Thread.sleep(50);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins title and text with ": "; a missing one appears as null.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static void show(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + text);
        // Each side is at least 1 pixel, because createBitmap rejects zero sizes, which a view not
        // yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // When eva.png is set, it names the file for every picture, so a run that also calls
        // overwrites the start picture with the call screen.
        String file = System.getProperty("eva.png", "target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or gone view is skipped with its whole subtree; non-empty TextView text,
        // buttons included, is added in tree order, one indented line each.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
