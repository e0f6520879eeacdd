package com.dravovio.eva.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravovio.eva.sipphone.R;

public final class Preferences {
	private static Preferences instance;

	final SharedPreferences preferences;
	private final Context context;

	private Preferences(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Built lazily from the application context, so later calls share one instance. synchronized
	 * keeps two first calls from creating two instances.
	 */
	public static synchronized Preferences getInstance() {
		if (instance == null) {
			Context app = SipApplication.getAppContext();
			instance = new Preferences(app);
		}
		return instance;
	}

	// A default resource value of "@0" stands for no value.
	private String getStringOrDefault(int keyId, int valueId) {
		// Whitespace-only stored values count as absent; for example "  " falls back to the
		// resource default.
		try {
			String key = context.getString(keyId);
			if (key != null) {
				String value = preferences.getString(key, null);
				if (value != null) {
					value = value.trim();
					if (value.length() > 0) {
						return value;
					}
				}
			}
			Log.w("Preferences.getString()", "Value by default will be used");
		} catch (Throwable e) {
			Log.w("Preferences.getString()", "Value by default will be used", e);
		}

		String defaultValue = context.getResources().getString(valueId);
		if ("@0".equals(defaultValue)) {
			defaultValue = null;
		}
		return defaultValue;
	}

	public final PreferencesEditor edit() {
		return new PreferencesEditor(context, preferences.edit());
	}

	/**
	 * Returns false whenever the key or the stored value can't be read.
	 */
	public final boolean getBoolean2(int keyId) {
		try {
			String key = context.getString(keyId);
			if (key != null) {
				return preferences.getBoolean(key, false);
			}
			Log.w("Preferences.getBoolean()", "Value by default will be used");
		} catch (Throwable e) {
			Log.w("Preferences.getBoolean()", "Value by default will be used", e);
		}
		return false;
	}

	public final boolean getBooleanOrDefault(int keyId, int valueId) {
		// Read outside the try, so a missing bool resource throws to the caller instead of being
		// logged.
		boolean defaultValue = context.getResources().getBoolean(valueId);
		try {
			String key = context.getString(keyId);
			if (key != null) {
				return preferences.getBoolean(key, defaultValue);
			}
			Log.w("Preferences.getBoolean()", "Value by default will be used");
		} catch (Throwable e) {
			Log.w("Preferences.getBoolean()", "Value by default will be used", e);
		}
		return defaultValue;
	}

	/**
	 * Values are stored as strings and not trimmed. For example, " 5" fails to parse and yields
	 * defval. A non-string stored under the key throws inside the try and also yields defval.
	 */
	public final int parseIntOrDefault(int keyResId, int defval) {
		try {
			String key = context.getString(keyResId);
			if (key != null) {
				String value = preferences.getString(key, null);
				if (value != null) {
					return Integer.parseInt(value);
				}
			}
			Log.w("Preferences.getInt()", "Value by default will be used");
		} catch (Throwable e) {
			Log.w("Preferences.getInt()", "Value by default will be used", e);
		}
		return defval;
	}

	/**
	 * The int from getInt is widened to long.
	 */
	public final long getKeepalivePeriod() {
		return getInt(R.string.keepalive_period_key, R.integer.keepalive_period_default_value);
	}

	public final String getOptionalString(int keyResId) {
		try {
			String key = context.getString(keyResId);
			if (key != null) {
				String value = preferences.getString(key, null);
				if (value != null) {
					value = value.trim();
					if (value.length() > 0) {
						return value;
					}
				}
			}
			Log.w("Preferences.getString()", "Null value will be used");
		} catch (Throwable e) {
			Log.w("Preferences.getString()", "Null value will be used", e);
		}
		return null;
	}

	/**
	 * Same parsing rules as parseIntOrDefault, except the fallback comes from an integer resource.
	 */
	public final int getInt(int keyId, int valueId) {
		try {
			String key = context.getString(keyId);
			if (key != null) {
				String value = preferences.getString(key, null);
				if (value != null) {
					return Integer.valueOf(value);
				}
			}
			Log.w("Preferences.getInt()", "Value by default will be used");
		} catch (Throwable e) {
			Log.w("Preferences.getInt()", "Value by default will be used", e);
		}
		return context.getResources().getInteger(valueId);
	}

	public final String getAccountServer() {
		return getStringOrDefault(
			R.string.account_server_key,
			R.string.account_server_default_value
		);
	}

	public final String getStunServer() {
		return getStringOrDefault(
			R.string.network_stun_server_key,
			R.string.network_stun_server_default_value
		);
	}

	public final int getVideoBitrate() {
		int value = getInt(R.string.video_bitrate_key, R.integer.video_bitrate_default_value);
		// A stored 0 or negative bitrate is replaced by the resource default.
		if (value <= 0) {
			value = context.getResources().getInteger(R.integer.video_bitrate_default_value);
		}
		return value;
	}

	public final String getVoicemailNumber() {
		return getStringOrDefault(R.string.account_voicemail_key, R.string.empty_string);
	}

	public final boolean isDebugMode() {
		return getBooleanOrDefault(R.string.debug_mode_key, R.bool.debug_mode_default_value);
	}

	public final boolean isVideoAutoSetup() {
		return getBooleanOrDefault(R.string.video_auto_setup_key, R.bool.video_auto_setup_default_value);
	}

	public final boolean isVideoEnabled() {
		return getBooleanOrDefault(R.string.video_enabled_key, R.bool.video_enabled_default_value);
	}

	public static final class PreferencesEditor {
		final SharedPreferences.Editor editor;
		private final Context context;

		private PreferencesEditor(Context context, SharedPreferences.Editor editor) {
			this.context = context;
			this.editor = editor;
		}

		/**
		 * A failed key lookup is only logged; the chain continues and the value is not written.
		 */
		public final PreferencesEditor putTrue(int keyResId) {
			try {
				String key = context.getString(keyResId);
				if (key != null) {
					editor.putBoolean(key, true);
				} else {
					Log.e("Preferences.Editor", "Can not set boolean value");
				}
			} catch (Throwable e) {
				Log.e("Preferences.Editor", "Can not set boolean value", e);
			}
			return this;
		}

		public final PreferencesEditor putString(int keyResId, String value) {
			try {
				String key = context.getString(keyResId);
				if (key != null) {
					editor.putString(key, value);
				} else {
					Log.e("Preferences.Editor", "Can not set string value");
				}
			} catch (Throwable e) {
				Log.e("Preferences.Editor", "Can not set string value", e);
			}
			return this;
		}

		public final PreferencesEditor remove(int keyResId) {
			editor.remove(context.getString(keyResId));
			return this;
		}

		public final void apply() {
			editor.apply();
		}

		public final void commit() {
			// Writes synchronously, and the success result is discarded.
			editor.commit();
		}
	}
}
