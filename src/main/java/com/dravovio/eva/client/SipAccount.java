package com.dravovio.eva.client;

import android.text.TextUtils;

public final class SipAccount {
    long handle;
    String userName;
    String password;
    String realm;
    String domain;
    String uri;
    String proxy;

    /**
     * Both user name and password must be non-empty; realm and domain are not checked.
     */
    public final boolean hasCredentials() {
        return !TextUtils.isEmpty(this.password) && !TextUtils.isEmpty(this.userName);
    }
}
