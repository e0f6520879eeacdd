/*
 * Sets the log level of the ortpjni native library through one static native call.
 */
package com.dravovio.eva.client;

public final class RtpLog {
    static {
        System.loadLibrary("ortpjni");
    }

    public static native void setLogLevel(int level);
}
