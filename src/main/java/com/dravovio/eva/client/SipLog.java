/*
 * Sets the log level of the sofiasipjni native library through one static native call.
 */
package com.dravovio.eva.client;

public class SipLog {
    static {
        System.loadLibrary("sofiasipjni");
    }

    public static native void setLogLevel(int level);
}
