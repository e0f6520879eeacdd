/*
 * Builds the settings screen from the preferences XML and can show a sub-screen instead of the
 * root. It fills summaries once in onCreatePreferences and again from onSharedPreferenceChanged,
 * which onAttach registers and onDetach unregisters. The debug checkbox adds or removes the two
 * log-level preferences. The video size and frame-rate lists come from the front camera's
 * supported preview values. The video category is then added or removed according to
 * isVideoAvailable, which a subclass can override to add conditions.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dravovio.eva.client.video.CameraHelper;
import com.dravovio.eva.client.video.H264Codec;
import com.dravovio.eva.sipphone.R;

import java.util.Collections;
import java.util.List;

/**
 * Fills preference summaries from Preferences and keeps them current through a shared-preference
 * listener. It also shows the video category and the log-level entries only under the conditions
 * checked below.
 */
public class PreferencesBaseFragment extends androidx.preference.PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * These preferences are kept as fields because a removed preference can no longer be found by
   * key, and they must stay available to be added back.
   */
  private Preference sipLogLevelPreference;
  private Preference rtpLogLevelPreference;
  private CheckBoxPreference debugModePreference;
  private PreferenceScreen otherCategory;
  private PreferenceScreen videoCategory;

  /**
   * Both codec checks must pass. Subclasses may narrow this further.
   */
  protected boolean isVideoAvailable() {
    return H264Codec.hasNonAllwinnerEncoder() && H264Codec.isColorFormatSet();
  }

  /**
   * A key lookup is used to test whether the category is on the screen, so it is never added twice
   * or removed when absent. videoCategory must first have been captured by
   * populateVideoPreferences while it was still on the screen.
   */
  public final void updateVideoCategory() {
    if (isVideoAvailable()) {
      if (findPreferenceById(R.string.video_category_key) == null) {
        getPreferenceScreen().addPreference(videoCategory);
      }
    } else {
      if (findPreferenceById(R.string.video_category_key) != null) {
        getPreferenceScreen().removePreference(videoCategory);
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // This registration is paired with the unregister call in onDetach(). Keep both, or summaries will
    // update through a stale fragment.
    androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
  }

  /**
   * Needs onCreatePreferences() to have set otherCategory and both log-level preferences first. Hiding removes the
   * two in the reverse order of adding.
   */
  public final void setLogLevelsVisible(boolean visible) {
    if (visible) {
      otherCategory.addPreference(sipLogLevelPreference);
      otherCategory.addPreference(rtpLogLevelPreference);
    } else {
      otherCategory.removePreference(rtpLogLevelPreference);
      otherCategory.removePreference(sipLogLevelPreference);
    }
  }

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    if (getPreferenceManager() == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    // The whole XML tree is inflated on every call. A non-null rootKey then selects a sub-screen,
    // and a key that is missing or names something other than a PreferenceScreen throws.
    PreferenceScreen root = getPreferenceManager().inflateFromResource(getContext(), R.xml.preferences, null);
    Preference parent = root;
    if (rootKey != null) {
      parent = root.findPreference(rootKey);
      if (!(parent instanceof PreferenceScreen)) {
        throw new IllegalArgumentException(
            "Preference object with key " + rootKey + " is not a PreferenceScreen");
      }
    }

    setPreferenceScreen((PreferenceScreen) parent);

    // One try block covers every summary, so the first failure skips the rest. The fields below
    // are still set.
    try {
      updateSummary(R.string.account_auth_key);
      updateSummary(R.string.account_name_key);
      updatePasswordSummary();
      updateSummary(R.string.account_proxy_key);
      // These four values are read through dedicated getters rather than the raw stored string.
      // setSummaryById turns a null from them into the text "null".
      setSummary(R.string.account_server_key, Preferences.getInstance().getAccountServer());
      updateSummary(R.string.account_user_key);
      updateSummary(R.string.account_voicemail_key);

      updateSummary(R.string.video_size_key);
      updateSummary(R.string.video_framerate_key);
      setSummaryById(R.string.video_bitrate_key, Preferences.getInstance().getVideoBitrate());

      setSummaryById(R.string.keepalive_period_key, Preferences.getInstance().getKeepalivePeriod());
      setSummary(R.string.network_stun_server_key, Preferences.getInstance().getStunServer());

      updateSummary(R.string.sip_log_level_key);
      updateSummary(R.string.rtp_log_level_key);
    } catch (Exception ex) {
      Log.e("PreferencesBaseFragment", "summary() failed", ex);
    }

    // These lookups search the screen set above. When rootKey picked a sub-screen, any of them may
    // be null.
    otherCategory = (PreferenceScreen) findPreferenceById(R.string.other_category_key);
    debugModePreference = (CheckBoxPreference) findPreferenceById(R.string.debug_mode_key);
    rtpLogLevelPreference = findPreferenceById(R.string.rtp_log_level_key);
    sipLogLevelPreference = findPreferenceById(R.string.sip_log_level_key);

    if (debugModePreference != null) {
      // newValue is the checkbox's new Boolean. Returning true lets the change be saved.
      debugModePreference.setOnPreferenceChangeListener((preference, newValue) -> {
        setLogLevelsVisible((Boolean) newValue);
        return true;
      });
      // Sets the initial visibility from the stored debug mode, independent of the listener above.
      setLogLevelsVisible(Preferences.getInstance().isDebugMode());
    }

    // Runs before the "KEY" argument below can switch screens, so the camera lists are filled on
    // the screen that was set by rootKey.
    populateVideoPreferences();

    // A positive "KEY" argument is a string resource id. If it names a PreferenceScreen, that
    // screen is shown instead of the root. A missing key or 0 leaves only the root.
    Bundle args = getArguments();
    if (args != null) {
      int key = args.getInt("KEY", 0);
      if (key > 0) {
        Preference preferenceScreen = findPreferenceById(key);
        if (preferenceScreen instanceof PreferenceScreen) {
          setPreferenceScreen((PreferenceScreen) preferenceScreen);
        }
      }
    }
  }

  private void populateVideoPreferences() {
    // Captured here, before updateVideoCategory can remove it, because once removed it can no
    // longer be found by key.
    videoCategory = (PreferenceScreen) findPreferenceById(R.string.video_category_key);
    if (videoCategory != null) {
      // Without a front camera the two lists keep their XML entries, but the category's visibility
      // is still updated below.
      Camera camera = CameraHelper.openFront();
      if (camera != null) {
        try {
          Camera.Parameters parameters = camera.getParameters();
          List<Camera.Size> videoSizes = parameters.getSupportedPreviewSizes();
          if (videoSizes != null && videoSizes.size() > 0) {
            // Sorts by width and then by height. For example, 640x480, 320x240 and 640x360 become
            // 320x240, 640x360, 640x480.
            Collections.sort(
                videoSizes,
                (lhs, rhs) ->
                    lhs.width == rhs.width ? lhs.height - rhs.height : lhs.width - rhs.width);

            ListPreference preference =
                (ListPreference) findPreferenceById(R.string.video_size_key);
            if (preference != null) {
              String[] videoSizeList = new String[videoSizes.size()];
              int index = 0;
              for (Camera.Size size : videoSizes) {
                // Each entry reads like "1280x720", and the same text is stored as the value.
                videoSizeList[index] = String.format("%dx%d", size.width, size.height);
                ++index;
              }

              // The same array goes to the entries and entry values, so the two always match.
              preference.setEntries(videoSizeList);
              preference.setEntryValues(videoSizeList);
            }
          }

          List<Integer> videoFrameRates = parameters.getSupportedPreviewFrameRates();
          if (videoFrameRates != null && videoFrameRates.size() > 0) {
            // Natural ascending order, so [30, 15, 24] becomes "15", "24", "30".
            Collections.sort(videoFrameRates);

            ListPreference preference =
                (ListPreference) findPreferenceById(R.string.video_framerate_key);
            if (preference != null) {
              String[] videoFrameRatesList = new String[videoFrameRates.size()];
              for (int index = 0; index < videoFrameRates.size(); ++index) {
                videoFrameRatesList[index] = String.valueOf(videoFrameRates.get(index));
              }
              preference.setEntries(videoFrameRatesList);
              preference.setEntryValues(videoFrameRatesList);
            }
          }
        } finally {
          // Released in finally so the camera is freed even when reading its parameters throws.
          camera.release();
        }
      }

      updateVideoCategory();
    }
  }

  /**
   * Turns a string resource id into a preference key. The result is null when that key is not on
   * the current screen.
   */
  protected final Preference findPreferenceById(int resourceId) {
    return findPreference(getResources().getString(resourceId));
  }

  /**
   * String.valueOf lets numeric getters supply a summary. A null value becomes the text "null".
   */
  private <T> void setSummaryById(int resourceId, T value) {
    Preference preference = findPreferenceById(resourceId);
    if (preference != null) {
      preference.setSummary(String.valueOf(value));
    }
  }

  private void setSummary(int resourceId, String value) {
    Preference preference = findPreferenceById(resourceId);
    if (preference != null) {
      preference.setSummary(value);
    }
  }

  private void updateSummary(int resourceId) {
    Preference preference = findPreferenceById(resourceId);
    if (preference != null) {
      // The same resource id serves as the preference's key and as the key of the stored value
      // that is shown.
      preference.setSummary(Preferences.getInstance().getOptionalString(resourceId));
    }
  }

  // Shows one asterisk per password character instead of the password itself.
  private void updatePasswordSummary() {
    Preference preference = findPreferenceById(R.string.account_password_key);
    if (preference != null) {
      String password = Preferences.getInstance().getOptionalString(R.string.account_password_key);
      String summary;
      // A null or empty password gives a null summary rather than an empty row of asterisks. For
      // example, "abc" gives "***".
      if (TextUtils.isEmpty(password)) {
        summary = null;
      } else {
        summary = "";
        for (int i = 0; i < password.length(); ++i) {
          summary += "*";
        }
      }

      preference.setSummary(summary);
    }
  }

  /**
   * Keys are compared ignoring case. Each branch mirrors the matching summary call in onCreatePreferences(), so add
   * new keys in both places. Null, empty and unlisted keys are ignored.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
    // Any exception, including one from resource lookup, is logged here rather than passed back to
    // the code that dispatches shared-preference changes.
    try {
      if (!TextUtils.isEmpty(str)) {
        if (str.equalsIgnoreCase(getResources().getString(R.string.account_auth_key))) {
          updateSummary(R.string.account_auth_key);
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.account_name_key))) {
          updateSummary(R.string.account_name_key);
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.account_password_key))) {
          updatePasswordSummary();
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.account_proxy_key))) {
          updateSummary(R.string.account_proxy_key);
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.account_server_key))) {
          setSummary(R.string.account_server_key, Preferences.getInstance().getAccountServer());
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.account_user_key))) {
          updateSummary(R.string.account_user_key);
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.account_voicemail_key))) {
          updateSummary(R.string.account_voicemail_key);
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.video_size_key))) {
          updateSummary(R.string.video_size_key);
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.video_framerate_key))) {
          updateSummary(R.string.video_framerate_key);
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.video_bitrate_key))) {
          setSummaryById(R.string.video_bitrate_key, Preferences.getInstance().getVideoBitrate());
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.keepalive_period_key))) {
          setSummaryById(R.string.keepalive_period_key, Preferences.getInstance().getKeepalivePeriod());
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.network_stun_server_key))) {
          setSummary(R.string.network_stun_server_key, Preferences.getInstance().getStunServer());
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.sip_log_level_key))) {
          updateSummary(R.string.sip_log_level_key);
        } else if (str.equalsIgnoreCase(getResources().getString(R.string.rtp_log_level_key))) {
          updateSummary(R.string.rtp_log_level_key);
        }
      }
    } catch (Exception ex) {
      Log.e("PreferencesBaseFragment", "onSharedPreferenceChanged() failed", ex);
    }
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    // Removes the registration made in onAttach, so changes made after detach no longer reach this
    // fragment.
    androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext())
        .unregisterOnSharedPreferenceChangeListener(this);
  }
}
