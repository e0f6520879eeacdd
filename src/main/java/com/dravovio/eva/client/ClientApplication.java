/*
 * Sets up process-wide state when the application starts and exposes it through static getters.
 * onCreate records the instance, flags debug and demo builds by the subject of the signing
 * certificate, creates the notifications and registers observers. A contact change clears the
 * contacts cache. A change to the video preference key, or to the state of the video billing item,
 * re-runs setupVideoCall, which enables or disables the VideoCall component. exit asks SipService
 * to stop and then stops the logger.
 */
package com.dravovio.eva.client;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.dravovio.eva.client.billing.Item;
import com.dravovio.eva.client.billing.Items;
import com.dravovio.eva.client.billing.OnStateChangedListener;
import com.dravovio.eva.client.billing.QueryInventory;
import com.dravovio.eva.client.billing.State;
import com.dravovio.eva.client.video.VideoEngine;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ClientApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, OnStateChangedListener {

    // Properties

    private static int sLicenseCheck = 0x100;
    /**
     * Set at the start of onCreate. exit, getContext and isVideoEnabled read it, so exit and
     * isVideoEnabled throw NullPointerException if they are called before then.
     */
    private static ClientApplication sInstance;
    private static SipNotifications sSipNotifications;

    public static void doLicenseCheck() {
    }

    public static void exit() {

        sInstance.startService(new Intent(SipService.ACTION_STOP, null, sInstance, SipService.class));

        Logger.stop();
    }

    public static Context getContext() {

        return sInstance;
    }

    public static int getLicenseCheck() {

        return sLicenseCheck;
    }

    public static SipNotifications getNotifications() {

        return sSipNotifications;
    }

    public static boolean isDebuggable = false;
    public static boolean isDemo = false;
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    private static final X500Principal DEMO_DN = new X500Principal("CN=Example Publisher Private, OU=Example, O=\"Example, LLC\", L=Exampletown, ST=Exampletown, C=RU");

    protected boolean isVideoEnabledImpl() {

        // All four conditions must hold; when Items has no item named video, mItem stays null and
        // video is off whatever the billing state.
        return Capabilities.isVideoSupported() && VideoEngine.isInitialized() && (mItem != null) && (mItem.getState() == State.YES);
    }

    private class ContactsContentObserver extends ContentObserver {

        public ContactsContentObserver() {
            // No Handler is given, so onChange runs on the thread that delivers the notification
            // rather than on the main thread.
            super(null);
        }

        /**
         * Both overloads clear the cache, so whichever one the platform calls invalidates it.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            ContactsProvider.clearCache();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            ContactsProvider.clearCache();
        }
    }

    private static ContactsContentObserver sContactsObserver;

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that getContext already returns this during the rest
        // of startup.
        sInstance = this;

        super.onCreate();

        isDebuggable = isDebuggable(getApplicationContext());
        if (isDebuggable)
            Log.w(ClientApplication.class.getSimpleName(), "====================================== D E B U G G A B L E BUILD! ======================================");

        isDemo = isDemo(getApplicationContext());
        if (isDemo)
            Log.e(ClientApplication.class.getSimpleName(), "====================================== D E M O BUILD! ==================================================");

        sSipNotifications = new SipNotifications(this);

        /* Contacts provider initialization */
        sContactsObserver = new ContactsContentObserver();
        // notifyForDescendants is true, so a change under any URI below Contacts.CONTENT_URI also
        // triggers the observer.
        getApplicationContext()
                .getContentResolver()
                .registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI,
                        true,
                        sContactsObserver);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // SharedPreferences keeps only a weak reference to its listeners; registering the
        // Application, which lives as long as the process, keeps this callback in effect.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Runs here before mItem is assigned; later billing updates reach it again through
        // onStateChanged.
        setupVideoCall();

        Logger.start();

        mItem = Items.getItem("video");
        if (mItem != null) {
            mItem.register(this);
        }
        QueryInventory.run(this);
    }

    private static boolean isDebuggable(Context ctx) {
        return isSignedWith(ctx, DEBUG_DN);
    }

    private static boolean isDemo(Context ctx) {
        return isSignedWith(ctx, DEMO_DN);
    }

    /**
     * Parses each signing certificate as X.509 and compares its subject with dn, stopping at the
     * first match. X500Principal compares canonical names, so values that differ only in case or
     * spacing inside attributes still match. A missing package or a certificate that cannot be
     * parsed yields false.
     */
    private static boolean isSignedWith(Context ctx, X500Principal dn) {
        boolean debuggable = false;

        try {

            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sigs[] = pinfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int i = 0; i < sigs.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(sigs[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);

                debuggable = cert.getSubjectX500Principal().equals(dn);
                if (debuggable)
                    break;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // debuggable variable will remain false
        } catch (CertificateException e) {
            // debuggable variable will remain false
        }

        return debuggable;
    }

    public static boolean isVideoEnabled() {
        return sInstance.isVideoEnabledImpl();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The comparison ignores case, so a key that differs from the video-enabled key only in
        // letter case also triggers setupVideoCall.
        if (key.equalsIgnoreCase(getResources().getString(R.string.video_enabled_key))) {
            setupVideoCall();
        }
    }

    private Item mItem;

    @Override
    public void onStateChanged() {
        setupVideoCall();
    }

    /**
     * Maps the video preference to an enabled or disabled state for VideoCall and writes that
     * state only when it differs from the current setting. A component that was never changed
     * reports COMPONENT_ENABLED_STATE_DEFAULT, which equals neither target, so the first call
     * always writes. DONT_KILL_APP keeps the process running across the change.
     */
    private void setupVideoCall() {
        boolean isVideoEnabled = Preferences.getPreferences().isVideoEnabled();
        int newState = isVideoEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        PackageManager pm = getPackageManager();
        ComponentName component = new ComponentName(this, VideoCall.class);
        int compState = pm.getComponentEnabledSetting(component);
        if (compState != newState) {
            pm.setComponentEnabledSetting(component, newState, PackageManager.DONT_KILL_APP);
        }
    }

}
