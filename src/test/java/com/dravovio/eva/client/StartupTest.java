/*
 * Robolectric tests of the app's start. They cover how App gates the VideoCall component, where
 * StartupActivity routes by licence flag and encoder, what LicenseActivity does on accept or
 * decline, and how SetupActivity probes an H.264 encoder. setUp resets statics before each test.
 * Encoders are faked through TestSupport, and screen changes are read from the intents that
 * activities started. The encoder tests share probe(). It accepts the licence, checks that
 * StartupActivity sends the user to SetupActivity, then waits up to 10 s for SetupActivity to
 * finish.
 */
package com.dravovio.eva.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dravovio.eva.sipphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1-J3: the app's start, the licence screen and the encoder probe. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private App app;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the next activity started from the given one, failing with "nothing started" instead
     * of a null dereference.
     */
    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next.getComponent().getClassName();
    }

    private void acceptLicence() {
        Preferences.getInstance().edit().putTrue(R.string.end_user_license_agreement_key).commit();
    }

    @Test
    public void appStartInjectsSharedGateAndKeepsVideoCallOffWhileUnpaid() {
        assertNotNull(app.injector);
        assertNotNull(app.liveFlag);
        ComponentName videoCall = new ComponentName(app, VideoCall.class);
        PackageManager pm = app.getPackageManager();
        // With nothing bought, VideoCall starts out disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(videoCall));
        // Even a bought video stays off without an encoder: the gate is one of four conditions.
        app.liveFlag.setValue(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(videoCall));
    }

    @Test
    public void videoCallIsEnabledOnlyWhenPurchasedAndEncoderReady() {
        TestSupport.addH264Encoder();
        // The color format is saved as if a probe had found it, so with the encoder present only
        // liveFlag decides: true enables, false disables again.
        Preferences.getInstance().edit().putString(R.string.h264_90000_color_format_key, "21").commit();
        ComponentName videoCall = new ComponentName(app, VideoCall.class);
        PackageManager pm = app.getPackageManager();
        app.liveFlag.setValue(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(videoCall));
        app.liveFlag.setValue(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(videoCall));
    }

    @Test
    public void firstStartShowsLicenceAndClearsOldStunServer() {
        // A STUN server saved under network_stun_server_key; after the first start, the raw key
        // network_stun_server must be gone.
        Preferences.getInstance().edit().putString(R.string.network_stun_server_key, "stunserver.org").commit();
        StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);
        assertEquals(LicenseActivity.class.getName(), nextScreen(startup));
        // StartupActivity only routes and then finishes itself.
        assertTrue(startup.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("network_stun_server", null));
    }

    @Test
    public void acceptedLicenceWithoutEncoderGoesToMainScreen() {
        acceptLicence();
        StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);
        // With the licence accepted and no encoder present, the probe screen is skipped.
        assertEquals(MainActivity.class.getName(), nextScreen(startup));
    }

    @Test
    public void licenceAcceptStoresAgreementAndDeclineLeaves() {
        LicenseActivity declined = Robolectric.setupActivity(LicenseActivity.class);
        // Declining finishes the screen without storing the agreement.
        declined.findViewById(R.id.decline_button).performClick();
        assertTrue(declined.isFinishing());
        assertFalse(Preferences.getInstance().getBoolean2(R.string.end_user_license_agreement_key));

        LicenseActivity licence = Robolectric.setupActivity(LicenseActivity.class);
        // Accepting stores the agreement and moves on to the main screen.
        licence.findViewById(R.id.accept_button).performClick();
        assertTrue(Preferences.getInstance().getBoolean2(R.string.end_user_license_agreement_key));
        assertEquals(MainActivity.class.getName(), nextScreen(licence));
    }

    private SetupActivity probe() throws InterruptedException {
        acceptLicence();
        StartupActivity startup = Robolectric.setupActivity(StartupActivity.class);
        assertEquals(SetupActivity.class.getName(), nextScreen(startup));

        SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
        // The probe finishes the activity from outside the test thread, so the test polls up to 10
        // s. It then idles the main looper to run what the probe posted, such as the MainActivity
        // start.
        long deadline = System.currentTimeMillis() + 10000;
        while (!setup.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.isFinishing());
        return setup;
    }

    @Test
    public void encoderProbeStoresWorkingColorFormatThenOpensMainScreen() throws Exception {
        TestSupport.addH264Encoder();
        SetupActivity setup = probe();
        // The working format is stored under the raw key h264_90000_color_format.
        assertEquals("21", PreferenceManager.getDefaultSharedPreferences(app).getString("h264_90000_color_format", null));
        assertEquals(MainActivity.class.getName(), nextScreen(setup));
    }

    @Test
    public void failingEncoderProbeStoresNothingAndStillGoesOn() throws Exception {
        // The encoder is only listed with this format; no format gets stored, yet the flow still
        // reaches MainActivity.
        TestSupport.listH264Encoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        SetupActivity setup = probe();
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("h264_90000_color_format", null));
        assertEquals(MainActivity.class.getName(), nextScreen(setup));
    }

    @Test
    public void encoderProbeEndsWhenOneFormatFailsAndTheNextGivesNothing() throws Exception {
        // The array serves as a mutable counter shared across calls: the first call throws, and
        // later ones block.
        int[] frames = {0};
        TestSupport.addH264Encoder((in, out) -> {
            if (frames[0]++ == 0) {
                throw new IllegalStateException("the first format fails");
            }
            // The next format gives nothing until the probe's timeout interrupts it.
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the probe's thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        SetupActivity setup = probe();
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("h264_90000_color_format", null));
        assertEquals(MainActivity.class.getName(), nextScreen(setup));
    }

    @Test
    public void encoderProbePausedAndResumedOpensTheMainScreenOnce() throws Exception {
        acceptLicence();
        // probing is released as each probe starts and probed as each one ends. resumed keeps the
        // first interrupted probe waiting until after pause and resume, so the two probes overlap.
        java.util.concurrent.Semaphore probing = new java.util.concurrent.Semaphore(0);
        java.util.concurrent.Semaphore probed = new java.util.concurrent.Semaphore(0);
        java.util.concurrent.CountDownLatch resumed = new java.util.concurrent.CountDownLatch(1);
        TestSupport.addH264Encoder((in, out) -> {
            probing.release();
            // No output: each probe waits for its interrupt, the first one also for the resume.
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                try {
                    resumed.await();
                } catch (InterruptedException ignored) {
                }
                Thread.currentThread().interrupt();
            }
            probed.release();
        }, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // setup() creates, starts and resumes the activity, which starts the first probe.
        org.robolectric.android.controller.ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        // Waits until the encoder callback is running before pausing.
        assertTrue(probing.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS));
        // Pause and resume happen while the first probe is still held, so a second probe can start
        // before the first ends.
        setup.pause().resume();
        resumed.countDown();
        // Two permits mean both probes have ended.
        assertTrue(probed.tryAcquire(2, 10, java.util.concurrent.TimeUnit.SECONDS));
        // Leaves half a second for late screen starts before counting.
        Thread.sleep(500);
        int mainScreens = 0;
        // Drains every activity started through the application and counts MainActivity; exactly
        // one shows the two probes did not both open it.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            mainScreens += MainActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, mainScreens);
    }
}
