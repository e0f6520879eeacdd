/*
 * Service that manages the SIP user agent across its lifecycle: onCreate injects dependencies and
 * listens for connectivity broadcasts, onStartCommand turns action intents into user agent calls,
 * and onDestroy shuts the agent and registration listener down. Connectivity changes start the
 * agent's launch thread when a network is connected and reset the agent otherwise. Bound clients
 * in the same process reach the service through LocalBinder, and getCall looks up SipCall entries
 * in the user agent's sessions map by session id.
 */
package com.dravovio.eva.client;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import dagger.android.AndroidInjection;
import dagger.android.HasAndroidInjector;
import dagger.internal.Preconditions;
import com.dravovio.eva.sipphone.R;

public class SipService extends Service {
    public static final String ACTION_ACTIVE;
    public static final String ACTION_CHANGED;
    public static final String ACTION_KEEPALIVE;
    public static final String ACTION_PASSIVE;
    public static final String ACTION_START;
    public static final String ACTION_STOP;
    /**
     * userAgent and registrationListener are never assigned in this class; they must be set before
     * onStartCommand, a broadcast or onDestroy uses them.
     */
    public RegistrationListener registrationListener;
    private final LocalBinder binder = new LocalBinder();
    /**
     * A broadcast flagged noConnectivity, one lacking networkInfo, or one whose state is not
     * CONNECTED resets the agent; only a CONNECTED state starts the launch thread. The lock taken
     * by onReceive is the receiver object, not the service.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final synchronized void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra("noConnectivity", false)) {
                NetworkInfo networkInfo =
                        intent.getParcelableExtra("networkInfo");
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    SipService.this.userAgent.startLaunchThread();
                    return;
                }
            }
            SipService.this.userAgent.resetAgent();
        }
    };
    public SipUserAgent userAgent;

    static {
        // Each action is the class name plus a suffix, e.g.
        // com.dravovio.eva.client.SipService.ACTION_START.
        ACTION_ACTIVE = SipService.class.getName() + ".ACTION_ACTIVE";
        ACTION_CHANGED = SipService.class.getName() + ".ACTION_CHANGED";
        ACTION_KEEPALIVE = SipService.class.getName() + ".ACTION_KEEPALIVE";
        ACTION_PASSIVE = SipService.class.getName() + ".ACTION_PASSIVE";
        ACTION_START = SipService.class.getName() + ".ACTION_START";
        ACTION_STOP = SipService.class.getName() + ".ACTION_STOP";
    }

    /**
     * Outside debug mode both native logs get level 0. In debug mode each level is read from
     * preferences with its resource default.
     */
    private static void applyLogLevels() {
        Preferences preferences = Preferences.getInstance();
        boolean debugEnabled = preferences.isDebugMode();
        SipLog.setLogLevel(debugEnabled ? preferences.getInt(R.string.sip_log_level_key,
                R.integer.sip_log_level_default_value) : 0);
        RtpLog.setLogLevel(debugEnabled ? preferences.getInt(R.string.rtp_log_level_key,
                R.integer.rtp_log_level_default_value) : 0);
    }

    /**
     * Only entries that are SipCall instances are returned; a missing id or another listener type
     * gives null.
     */
    public final synchronized SipCall getCall(long sessionId) {
        CallSignalListener signalListener = this.userAgent.sessions.get(sessionId);
        return signalListener != null && signalListener instanceof SipCall ?
                (SipCall) signalListener : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        Preconditions.checkNotNull(this, "service");
        Application application = this.getApplication();
        // The application class must implement HasAndroidInjector; otherwise service creation fails with an
        // exception naming both classes.
        if (!(application instanceof HasAndroidInjector)) {
            throw new RuntimeException(String.format("%s does not implement %s", application.getClass().getCanonicalName(), HasAndroidInjector.class.getCanonicalName()));
        }
        // Injection runs before the receiver is registered, so injected fields are set before the
        // first broadcast can reach onReceive.
        AndroidInjection.inject(this);
        super.onCreate();
        this.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net" +
                ".conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps broadcasts from reaching userAgent while it shuts down.
        this.unregisterReceiver(this.connectivityReceiver);
        this.userAgent.shutdownAll();
        this.registrationListener.cancelAll();
        super.onDestroy();
    }

    /**
     * Actions match case-insensitively, and every path returns START_STICKY, so the system may
     * restart the service with a null intent, which does nothing here. KEEPALIVE calls onPause,
     * START only reapplies log levels, and CHANGED reapplies them and calls onResume. STOP stops
     * the service, ACTIVE turns fastRetry on before onPause, and PASSIVE only turns it off. A null
     * or unknown action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equalsIgnoreCase(ACTION_KEEPALIVE)) {
                    this.userAgent.onPause();
                    return START_STICKY;
                }
                if (action.equalsIgnoreCase(ACTION_START)) {
                    applyLogLevels();
                    return START_STICKY;
                } else if (action.equalsIgnoreCase(ACTION_CHANGED)) {
                    applyLogLevels();
                    this.userAgent.onResume();
                    return START_STICKY;
                } else {
                    if (action.equalsIgnoreCase(ACTION_STOP)) {
                        this.stopSelf();
                    } else {
                        if (action.equalsIgnoreCase(ACTION_ACTIVE)) {
                            SipUserAgent userAgent = this.userAgent;
                            userAgent.fastRetry = true;
                            userAgent.onPause();
                        } else {
                            if (action.equalsIgnoreCase(ACTION_PASSIVE)) {
                                this.userAgent.fastRetry = false;
                            }
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Gives same-process clients bound through onBind direct access to this service via the
     * service field; onBind returns the same instance each time.
     */
    public final class LocalBinder extends Binder {
        final SipService service = SipService.this;
    }
}
