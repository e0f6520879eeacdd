package com.dravovio.eva.client;

import android.text.TextUtils;

public final class SipAccount {
    long refreshPeriod;
    String server;
    String userName;
    String displayName;
    String password;
    String authName;
    String proxy;

    /**
     * Both user name and server must be non-empty; display name and password are not checked.
     */
    public final boolean hasCredentials() {
        return !TextUtils.isEmpty(this.userName) && !TextUtils.isEmpty(this.server);
    }
}
