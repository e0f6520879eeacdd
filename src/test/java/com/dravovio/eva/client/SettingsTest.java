/*
 * Robolectric tests of PreferencesActivity and the PreferencesFragment it shows: opening a named
 * sub-screen from an intent, moving into nested screens on the back stack, and showing or hiding
 * preferences. Each nested screen replaces the fragment in the content view, so the shown helper
 * idles the looper before looking it up again. The tests also check that leaving settings sends
 * the changed action to SipService, and that the video entries follow the purchase state and the
 * camera's reported values.
 */
package com.dravovio.eva.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dravovio.eva.sipphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** J9 settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        // Clears the static state so one test's preferences or purchase state do not carry into
        // the next.
        TestSupport.resetStatics();
    }

    private static PreferencesFragment shown(PreferencesActivity activity) {
        // Fragment transactions run on the main looper, so idling first makes sure the newest
        // screen is the one found in the content view.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void accountScreenFromMenuIntentMasksPassword() {
        // Stored before the screen opens so the summaries can be checked: the four-letter password
        // should show as "****".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account_password", "abcd").putString("account_user", "alice").commit();
        // The wizard's "manual" button: the settings intent with the account screen's key.
        AccountMasterActivity wizard = Robolectric.setupActivity(AccountMasterActivity.class);
        wizard.findViewById(R.id.manual_button).performClick();
        // Set up by hand: the main screen no longer reopens the wizard.
        assertTrue(Preferences.getInstance().getBoolean2(R.string.auto_configured_key));
        // The wizard's intent is passed to the settings activity, so it opens on the account
        // screen, not the root.
        Intent intent = shadowOf(wizard).getNextStartedActivity();
        PreferencesFragment fragment = shown(Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get());
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals("account_category", screen.getKey());
        assertEquals("****", screen.findPreference("account_password").getSummary().toString());
        assertEquals("alice", screen.findPreference("account_user").getSummary().toString());
    }

    @Test
    public void nestedScreenDebugModeShowsLogLevelsAndLeavingReloadsService() {
        // The controller is kept so the whole pause, stop and destroy sequence can be run at the
        // end.
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity activity = controller.get();
        PreferencesFragment root = shown(activity);
        // Without an encoder the video screens are left out; the other screen opens on the back stack.
        assertNull(root.findPreference("video_category"));
        assertNull(root.findPreference("purchase_video_category"));
        root.findPreference("other_category").performClick();
        PreferencesFragment other = shown(activity);
        assertEquals("other_category", other.getPreferenceScreen().getKey());
        assertNull(other.findPreference("sip_log_level"));
        // Each click toggles debug mode. Turning it on adds the two log-level entries, and turning
        // it off removes them again.
        other.findPreference("debug_mode").performClick();
        assertNotNull(other.findPreference("sip_log_level"));
        assertNotNull(other.findPreference("rtp_log_level"));
        other.findPreference("debug_mode").performClick();
        assertNull(other.findPreference("rtp_log_level"));

        activity.onBackPressed();
        // Back pops the nested screen, and the root screen has no key.
        assertEquals(null, shown(activity).getPreferenceScreen().getKey());
        // Clears services started so far so the next one taken comes from leaving settings.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        activity.finish();
        // Finishing before the lifecycle calls marks this as leaving settings, which sends
        // ACTION_CHANGED to SipService.
        controller.pause().stop().destroy();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(SipService.ACTION_CHANGED, service.getAction());
    }

    @Test
    public void videoScreenFollowsPurchaseAndListsCameraSizes() {
        // The encoder and the stored color format let the video screens be shown at all.
        TestSupport.addH264Encoder();
        Preferences.getInstance().edit().putString(R.string.h264_90000_color_format_key, "21").commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers one front-facing camera at index 0 so the video screen has a camera to read
        // sizes and frame rates from.
        ShadowCamera.addCameraInfo(0, front);
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesFragment root = shown(activity);
        // Unpaid: the purchase entry shows instead of the video screen.
        assertNull(root.findPreference("video_category"));
        assertNotNull(root.findPreference("purchase_video_category"));
        // Setting the activity's purchase state to true swaps the purchase entry for the video
        // screen in the shown root.
        activity.videoState.setValue(true);
        assertNull(root.findPreference("purchase_video_category"));
        root.findPreference("video_category").performClick();
        // The nested video screen lists what the camera reports, not the XML's defaults.
        PreferencesFragment video = shown(activity);
        // The preview sizes and frame rates are those the Robolectric camera reports, filled into
        // the lists at run time.
        assertArrayEquals(new String[] {"320x240", "640x480"}, ((ListPreference) video.findPreference("video_size")).getEntries());
        assertArrayEquals(new String[] {"10", "15", "30"}, ((ListPreference) video.findPreference("video_framerate")).getEntryValues());
    }
}
