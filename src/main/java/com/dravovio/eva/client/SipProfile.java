/*
 * Holds SIP account settings read from preferences and derives the values a registration needs: a
 * sip: address built from user name and server, an authentication name that falls back to the user
 * name, and a keep-alive interval in milliseconds.
 */
package com.dravovio.eva.client;

import android.net.Uri;
import android.text.TextUtils;

public class SipProfile {
	/**
	 * Returns null unless isValid holds. Otherwise user and server go in unescaped as an opaque
	 * part, so user 100 and server host give sip:100@host.
	 */
	public String getAddress() {
		String address = null;
		if (isValid()) {
			String url = String.format("%s@%s", mUserName, mServer);
			Uri uri = new Uri.Builder()
				.scheme("sip")
				.encodedOpaquePart(url)
				.build();
			address = uri.toString();
		}
		return address;
	}
	public String getAuthName() {
		return TextUtils.isEmpty(mAuthName) ? mUserName : mAuthName;
	}
	public long getInterval() {
		return mInterval;
	}
	public String getName() {
		return mName;
	}
	public String getPassword() {
		return mPassword;
	}
	public String getProxy() {
		return mProxy;
	}
	public String getServer() {
		return mServer;
	}
	public String getUserName() {
		return mUserName;
	}
	public boolean isValid() {
		return !TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mServer);
	}
	public static SipProfile loadFromPreferences() {
		Preferences prefs = Preferences.getInstance();
		SipProfile sipProfile = new SipProfile();
		sipProfile.mAuthName = prefs.getOptionalString(R.string.account_auth_key);
		// The stored period is multiplied by 60000 in long arithmetic, so a period of 5 becomes
		// 300000.
		sipProfile.mInterval = prefs.getKeepalivePeriod() * 1000L * 60L;
		sipProfile.mName = prefs.getOptionalString(R.string.account_name_key);
		sipProfile.mPassword = prefs.getOptionalString(R.string.account_password_key);
		sipProfile.mProxy = prefs.getOptionalString(R.string.account_proxy_key);
		sipProfile.mServer= prefs.getAccountServer();
		sipProfile.mUserName = prefs.getOptionalString(R.string.account_user_key);
		return sipProfile;
	}
	private String mAuthName;
	private long mInterval;
	private String mName;
	private String mPassword;
	private String mProxy;
	private String mServer;
	private String mUserName;
}
