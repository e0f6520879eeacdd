/*
 * Runs the native SIP stack and keeps one account registered, as a state machine driven by
 * signals. startLaunchThread moves IDLE to STARTING and runs the native launch on a new thread.
 * handle() wraps each raw signal, and handleEvent either advances the state (STARTING to LAUNCHING
 * in loadAccountAndRegister, LAUNCHING to PENDING in registerAccount, PENDING to SUBSCRIBED or
 * ERROR) or passes the signal to the session that owns its handle. Each registration result sets a
 * repeating alarm that starts SipService with ACTION_KEEPALIVE. onPause, onResume, resetAgent and
 * shutdownAll reuse these same steps.
 */
package com.dravovio.eva.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravovio.eva.client.video.ReadinessChecker;
import com.dravovio.eva.sipphone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SipUserAgent implements Runnable {
    static {
        // Loaded when the class is initialized, before any of the native methods at the end can be
        // called.
        System.loadLibrary("sofiasipjni");
    }
    
    /**
     * These public fields are set from outside; context, alarmManager, intentFactory and
     * registrationListener are used without null checks once signals arrive.
     */
    public ContactCache settings;
    public IntentFactory intentFactory;
    public ReadinessChecker sipConfig;
    public Context context;
    public RegistrationListener registrationListener;
    public AlarmManager alarmManager;
    
    /**
     * Replaced as a whole by loadAccountAndRegister; getAccount creates an empty one on demand so
     * readers never get null.
     */
    private SipAccount account;
    /**
     * Zero means no running native agent: requireHandle throws on zero and shutdownAgent resets it
     * to zero after shutting down.
     */
    private long mPtr;
    /**
     * Cached by getAlarmIntent so that cancel receives the same PendingIntent that setRepeating
     * used.
     */
    private PendingIntent pendingIntent;
    private Thread thread;
    /**
     * The registration operation, bound to the address current when it was created; closed and
     * dropped whenever the account is reloaded or registration fails.
     */
    private SipOperation sipOperation;
    
    /**
     * Created on the first successful registration and kept for later ones.
     */
    private VoicemailSubscription voiceMailSubscription;

    @Override
    public void run() {
    	try {
    		launch();
    	} 
    	catch (final Throwable ex) {
    		Log.e("SipUserAgent", "Launch thread error", ex);
    	}
    }

    /**
     * Integer codes for the value held in state; setState reports some of them to
     * registrationListener.
     */
    static final class SipState {
        public static final int SUBSCRIBING = 1;
        public static final int PENDING = 2;
        public static final int LAUNCHING = 3;
        public static final int STARTING = 4;
        public static final int IDLE = 5;
        public static final int STOPPING = 6;
        public static final int ERROR = 7;
        public static final int SUBSCRIBED = 8;

        private final static int[] STATES = new int[]{
                SUBSCRIBING, PENDING, LAUNCHING, STARTING, IDLE, STOPPING, ERROR, SUBSCRIBED};

        public static int[] values() {
            return STATES.clone(); // Copy so callers cannot change the states.
        }
    }

    /**
     * Starts as IDLE, the state startLaunchThread requires.
     */
    private int state = SipState.IDLE;

    /**
     * Maps native handles to the calls and subscriptions that receive their signals; it is
     * concurrent because getCallSessions and removeSession use it without the lock.
     */
    ConcurrentMap<Long, CallSignalListener> sessions = new ConcurrentHashMap<Long, CallSignalListener>();

    /**
     * Each report carries getAddress(), which is null while the account has no credentials.
     * PENDING and STOPPING report nothing, and STARTING and IDLE both report idle.
     */
    private void setState(final int value) {
        state = value;
        switch (state) {
            case SipState.PENDING:
                break;

            case SipState.SUBSCRIBED:
                registrationListener.registrationOn(getAddress());
                break;

            case SipState.ERROR:
                registrationListener.registrationOff(getAddress());
                break;

            case SipState.LAUNCHING:
                registrationListener.registrationNone(getAddress());
                break;

            case SipState.STARTING:
            case SipState.IDLE:
                registrationListener.registrationIdle(getAddress());
                break;

            case SipState.STOPPING:
                break;
        } // switch
    } // setState

    /**
     * The types listed first skip all state logic, and so does type 6 outside STARTING; every
     * other handled type acts on the agent state and returns without dispatch.
     */
    private synchronized void handleEvent(final long handle, final CallSignal signal) {
        switch (signal.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 17:
            case 18:
            case 19:
            case 21:
                // Handled by the session that owns the handle.
                break;

            // In STARTING, code 200 loads the account and registers; any other code resets the
            // agent back to IDLE.
            case 6:
                if (state == SipState.STARTING) {
                    if (signal.code == 200) {
                        loadAccountAndRegister();
                    } else {
                        resetAgent();
                        Log.e("SipUserAgent", signal.format("Failed event %s/%d %s"));
                    }
                    return;
                }
                break;

            // Codes below 200 are ignored and the state waits for a later result. In STOPPING a
            // result registers again with freshly loaded settings; in IDLE, as left by
            // shutdownAll, it shuts the native agent down.
            case 20:
                if (state == SipState.STOPPING) {
                    if (signal.code >= 200) {
                        if (signal.code != 200) {
                            Log.e("SipUserAgent", signal.format("Failed event %s/%d %s"));
                        }
                        loadAccountAndRegister();
                    }
                } else if (state == SipState.IDLE) {
                    if (signal.code >= 200) {
                        if (signal.code != 200) {
                            Log.e("SipUserAgent", signal.format("Failed event %s/%d %s"));
                        }
                        shutdownAgent();
                    }
                } else {
                    Log.e("SipUserAgent", signal.format("Unwanted event %s/%d %s"));
                }
                return;

            // In SUBSCRIBING an existing operation is unregistered first, and the type 20 result
            // then registers again; without one the account is registered directly.
            case 9:
                if (state == SipState.SUBSCRIBING) {
                    if (sipOperation != null) {
                        setState(SipState.STOPPING);
                        sipOperation.unregisterAccount();
                    } else {
                        loadAccountAndRegister();
                    }
                } else {
                    Log.e("SipUserAgent", signal.format("Unwanted event %s/%d %s"));
                }
                return;

            // In PENDING, codes 200 to 299 count as success, 300 and up as failure, and lower
            // codes are ignored.
            case 13:
                if (state == SipState.PENDING) {
                    if (signal.code >= 200 && signal.code < 300) {
                        if (voiceMailSubscription == null) {
                            voiceMailSubscription = new VoicemailSubscription(this, intentFactory, registrationListener);
                        }
                        final VoicemailSubscription subscription = voiceMailSubscription;
                        // A running voicemail subscription is removed from sessions and closed
                        // before a new one starts, so repeated registrations keep at most one.
                        if (subscription.operation != null) {
                            subscription.userAgent.removeSession(subscription.operation.handle);
                            subscription.operation.close();
                            subscription.operation = null;
                            Log.i("SipSubscription", "Stopped");
                        }
                        // A new subscription starts only when the voicemail preference is on.
                        if (Preferences.getInstance().getBooleanOrDefault(R.string.voicemail_subscription_key,
                                R.bool.voicemail_subscription_default_value)) {
                            subscription.operation = subscription.userAgent.createOperationForAddress();
                            subscription.userAgent.sessions.put(subscription.operation.handle, subscription);
                            subscription.operation.subscribeTo("message-summary", "application/simple-message-summary");
                            Log.i("SipSubscription", "Started");
                        }
                        setState(SipState.SUBSCRIBED);
                        // refreshPeriod holds the period in milliseconds, set in
                        // loadAccountAndRegister. For example, 15 minutes gives a first alarm and
                        // repeat of 900000 ms.
                        long delay = getAccount().refreshPeriod;
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, getAlarmIntent());
                    } else if (signal.code >= 300) {
                        Log.e("SipUserAgent", signal.format("Failed event %s/%d %s"));
                        // Closing the failed operation makes the next registerAccount create a
                        // fresh one.
                        releaseOperation();
                        setState(SipState.ERROR);
                        // With fastRetry the alarm fires every 10000 ms; otherwise a 5 minute
                        // keepalive retries every 300000 ms.
                        long delay = fastRetry ? 10000L : getAccount().refreshPeriod;
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, getAlarmIntent());
                    }
                } else {
                    Log.e("SipUserAgent", signal.format("Unwanted event %s/%d %s"));
                }
                return;

            case 15:
                if (state == SipState.LAUNCHING) {
                    if (signal.code != 200) {
                        Log.e("SipUserAgent", signal.format("Failed event %s/%d %s"));
                    }
                    registerAccount();
                } else {
                    Log.e("SipUserAgent", signal.format("Unwanted event %s/%d %s"));
                }
                return;

            case 16:
                return;

            default:
                Log.e("SipUserAgent", signal.format("Unknown event %s/%d %s"));
                return;
        } // switch

        // An unknown handle with type 7 becomes a new incoming SipCall, stored before the incoming
        // call screen starts with the handle in the HANDLE extra.
        final CallSignalListener listener = sessions.get(handle);
        if (listener != null) {
            listener.onSignal(signal);
        } else if (signal.type == 7) {
            final SipCall call = new SipCall(this, handle, SipCall.CallDirection.INCOMING);
            sessions.put(handle, call);
            context.startActivity(intentFactory.createIncomingCallIntent().putExtra("HANDLE", handle)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            Log.e("SipUserAgent", signal.format("Unwanted event %s/%d %s"));
        }
    } // handleEvent

    /**
     * Reads the account from preferences each time, so changed settings apply on the next
     * registration. The keepalive period is in minutes: 5 gives 5 × 1000 × 60 = 300000 ms.
     */
    private synchronized void loadAccountAndRegister() {
        final Preferences preferences = Preferences.getInstance();

        SipAccount newAccount = new SipAccount();
        newAccount.authName = preferences.getOptionalString(R.string.account_auth_key);
        newAccount.refreshPeriod = preferences.getKeepalivePeriod() * 1000L * 60L;

        newAccount.displayName = preferences.getOptionalString(R.string.account_name_key);
        newAccount.password = preferences.getOptionalString(R.string.account_password_key);
        newAccount.proxy = preferences.getOptionalString(R.string.account_proxy_key);

        newAccount.server = preferences.getAccountServer();
        newAccount.userName = preferences.getOptionalString(R.string.account_user_key);

        // The old operation was created for the old address, so it is closed before the account
        // changes; registerAccount then creates one for the new address.
        releaseOperation();
        account = newAccount;

        // Without credentials the state goes to ERROR and the native agent gets no parameters;
        // setParams throws through requireHandle if the agent is not running.
        if (account.hasCredentials()) {
            setState(SipState.LAUNCHING);
            setParams(requireHandle());
        } else {
            setState(SipState.ERROR);
        }
    }

    private void releaseOperation() {
        if (sipOperation != null) {
            sipOperation.close();
            sipOperation = null;
        }
    }

    public final SipAccount getAccount() {
        if (account == null) {
            account = new SipAccount();
        }
        return account;
    }

    /**
     * Stops voicemail, closes the registration operation, then shuts the native agent down;
     * because mPtr is zeroed, a second call skips the native shutdown.
     */
    private void shutdownAgent() {
        if (voiceMailSubscription != null) {
            voiceMailSubscription.stop();
        }

        releaseOperation();

        if (mPtr != 0L) {
            shutdown(mPtr);
            mPtr = 0L;
        }
    }

    private PendingIntent getAlarmIntent() {
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(context, 0, new Intent(SipService.ACTION_KEEPALIVE,
                    null, context, SipService.class), PendingIntent.FLAG_IMMUTABLE);
        }
        return pendingIntent;
    }

    /**
     * Cancels the keepalive and retry alarm, then sends CallSignal(104) to every session currently
     * in the map.
     */
    private void cancelRetryAndReset() {
        alarmManager.cancel(getAlarmIntent());

        CallSignal event = new CallSignal(104);
        for (Map.Entry<Long, CallSignalListener> item : sessions.entrySet()) {
            item.getValue().onSignal(event);
        }
    }

    /**
     * Reuses an existing operation. A refresh period of zero or less, as from a keepalive of 0
     * minutes, gives ERROR instead of registering.
     */
    private void registerAccount() {
        if (sipOperation == null) {
            sipOperation = createOperationForAddress();
        }

        if (getAccount().refreshPeriod > 0L) {
            setState(SipState.PENDING);
            sipOperation.registerAccount();
        } else {
            setState(SipState.ERROR);
        }
    }

    private synchronized SipOperation createOperationForAddress() {
        return createOperation(getAddress());
    }

    /**
     * Calls are placed only in SUBSCRIBED. Null comes back in other states, for an address that
     * does not normalize, or for a zero native handle; without credentials the account setup
     * screen also opens.
     */
    public final synchronized SipCall createCall(final Uri uri) {
        if (state == SipState.SUBSCRIBED) {
            final String address = normalizeUri(uri.toString());
            if (!TextUtils.isEmpty(address)) {
                long handle = createHandle(requireHandle(), address);
                if (handle != 0L) {
                    final SipCall call =
                            new SipCall(this, handle, SipCall.CallDirection.OUTGOING, uri.getSchemeSpecificPart());
                    sessions.put(handle, call);
                    return call;
                }
            }
        } else if (!getAccount().hasCredentials()) {
            final Intent intent = new Intent(context, AccountMasterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return null;
    }

    /**
     * Unlike createCall, a zero handle here throws instead of returning null.
     */
    private synchronized SipOperation createOperation(String address) {
        long handle = createHandle(requireHandle(), address);
        if (handle == 0) {
            throw new RuntimeException("Can't create SIP operation");
        }
        return new SipOperation(handle);
    }

    private long requireHandle() {
        if (mPtr == 0) {
            throw new RuntimeException("SIP user agent is not running");
        }
        return mPtr;
    }

    private String getUserName() {
        // loadAccountAndRegister fills userName from account_user_key.
        return getAccount().userName;
    }

    private String getAuthName() {
        SipAccount account = getAccount();
        // Falls back to the user name when authName is empty.
        return TextUtils.isEmpty(account.authName) ? account.userName : account.authName;
    }

    private String getProxy() {
        return getAccount().proxy;
    }

    private String getUserAgent() {
        return context.getString(R.string.user_agent);
    }

    private String getPassword() {
        return getAccount().password;
    }

    /**
     * Builds "sip:<userName>@<server>" as an opaque part, so it is not escaped again; null when
     * the account has no credentials.
     */
    private String getAddress() {
        SipAccount account = getAccount();
        if (account.hasCredentials()) {
            String userPart = String.format("%s@%s", account.userName, account.server);
            return new Uri.Builder().scheme("sip").encodedOpaquePart(userPart).build().toString();
        } else {
            return null;
        }
    }

    /**
     * Returns a snapshot holding only SipCall sessions; voicemail subscriptions in the map are
     * skipped, and later map changes do not touch the list.
     */
    public final List<SipCall> getCallSessions() {
        Set<Map.Entry<Long, CallSignalListener>> entrySet = sessions.entrySet();
        List<SipCall> callSessions = new ArrayList<SipCall>(entrySet.size());
        for (Map.Entry<Long, CallSignalListener> entry : entrySet) {
            CallSignalListener listener = entry.getValue();
            if (listener instanceof SipCall) {
                callSessions.add((SipCall) listener);
            }
        }
        return callSessions;
    }

    public final void removeSession(final long handle) {
        sessions.remove(handle);
    }

    /**
     * Accepts sip, voicemail, tel or no scheme; any other scheme, empty text or an empty address
     * gives null. For tel only digits and '+' are kept, so "tel:12-34" becomes "1234". An address
     * without '@' gets the account server appended, giving "sip:1234@" followed by the server.
     */
    public final String normalizeUri(String uriText) {
        if (!TextUtils.isEmpty(uriText)) {
            Uri uri = Uri.parse(uriText);
            String address = uri.getSchemeSpecificPart();
            if (!TextUtils.isEmpty(address)) {
                String scheme = uri.getScheme();
                if (!"sip".equalsIgnoreCase(scheme) && !"voicemail".equalsIgnoreCase(scheme)
                        && !TextUtils.isEmpty(scheme)) {
                    if (!"tel".equalsIgnoreCase(scheme)) {
                        return null;
                    }
                    StringBuilder stripped = new StringBuilder(address.length());
                    for (int index = 0; index < address.length(); index += 1) {
                        char ch = address.charAt(index);
                        if (Character.isDigit(ch) || (ch == '+')) {
                            stripped.append(ch);
                        }
                    }
                    address = stripped.toString();
                }
                if (address.indexOf('@') == -1) {
                    address = String.format("%s@%s", address, getAccount().server);
                }
                return new Uri.Builder().scheme("sip").encodedOpaquePart(address).build()
                        .toString();
            }
        }
        return null;
    }


    /**
     * When true, a failed registration is retried after 10 seconds instead of after the refresh
     * period.
     */
    boolean fastRetry;

    /**
     * Every state except IDLE does the same thing: cancel and notify, report IDLE, then shut the
     * native agent down. IDLE does nothing, so repeated calls have no further effect.
     */
    public final synchronized void resetAgent() {
        switch (state) {
            case SipState.SUBSCRIBING:
            case SipState.PENDING:
            case SipState.LAUNCHING:
            case SipState.STARTING:
                cancelRetryAndReset();
                setState(SipState.IDLE);
                shutdownAgent();
                break;

            case SipState.IDLE:
                break;

            case SipState.STOPPING:
            case SipState.ERROR:
            case SipState.SUBSCRIBED:
                cancelRetryAndReset();
                setState(SipState.IDLE);
                shutdownAgent();
                break;
        } // switch
    }

    public final synchronized void onPause() {
        switch (state) {
            case SipState.SUBSCRIBING:
            case SipState.PENDING:
                break;

            case SipState.LAUNCHING:
                break;

            case SipState.STARTING:
                break;

            case SipState.IDLE:
                break;

            case SipState.STOPPING:
                break;

            // resetAgent leaves the state IDLE, which startLaunchThread needs before it starts a
            // new launch thread.
            case SipState.ERROR:
                resetAgent();
                startLaunchThread();
                break;

            case SipState.SUBSCRIBED:
                // A registered agent registers again with its existing operation and goes back
                // through PENDING; the success result then sets a new alarm.
                registerAccount();
                break;
        } // switch
    } // onPause

    public final synchronized void onResume() {
        switch (state) {
            case SipState.SUBSCRIBING:
                break;

            case SipState.PENDING:
            case SipState.LAUNCHING:
                loadAccountAndRegister();
                break;

            case SipState.STARTING:
                break;

            case SipState.IDLE:
                break;

            case SipState.STOPPING:
                break;

            // The changed account is reloaded, as in PENDING and LAUNCHING.
            case SipState.ERROR:
                loadAccountAndRegister();
                break;

            case SipState.SUBSCRIBED:
                // After unregistering, the type 20 result in STOPPING reloads the account and
                // registers again.
                alarmManager.cancel(getAlarmIntent());
                setState(SipState.STOPPING);
                sipOperation.unregisterAccount();
                break;
        } // switch
    } // onResume

    /**
     * Acts only in IDLE; calls in other states are ignored.
     */
    public final void startLaunchThread() {
        switch (state) {
            case SipState.IDLE:
                setState(SipState.STARTING);
                thread = new Thread(this);
                thread.start();
                break;
        } // switch
    } // startLaunchThread

    /**
     * Cancelling and notifying happen in every state. Outside SUBSCRIBED the agent shuts down at
     * once. In SUBSCRIBED, voicemail is unsubscribed and the account unregistered with the state
     * set to IDLE, and the native shutdown waits for the type 20 result.
     */
    public final synchronized void shutdownAll() {
        cancelRetryAndReset();
        switch (state) {
            case SipState.SUBSCRIBING:
            case SipState.PENDING:
            case SipState.LAUNCHING:
            case SipState.STARTING:
            case SipState.IDLE:
            case SipState.STOPPING:
            case SipState.ERROR:
                setState(SipState.IDLE);
                shutdownAgent();
                break;
            case SipState.SUBSCRIBED:
                if (voiceMailSubscription != null && voiceMailSubscription.operation != null) {
                    voiceMailSubscription.operation.unsubscribeFrom();
                }

                setState(SipState.IDLE);
                sipOperation.unregisterAccount();
                break;
        } // switch
    } // shutdownAll

    /**
     * Builds a CallSignal from the raw values and routes it, logging any Throwable so none reaches
     * the caller.
     */
    synchronized public void handle(long handle, int event, int code, String reason, long headers) {
        try {
            final CallSignal signal = new CallSignal(event, code, reason, headers);
            handleEvent(handle, signal);
        } catch (Throwable ex) {
            Log.e("SipUserAgent", "Handle event error", ex);
        }
    }

    /**
     * The ptr arguments of the other native methods come from mPtr.
     */
    private native void launch();

    private native void shutdown(long ptr);

    private native void setParams(long ptr);

    private native long createHandle(long ptr, String remote);
}
