/*
 * Holds a native SIP message handle and reads its content type, event and payload as strings.
 */
package com.dravovio.eva.client;

public class SipHeaders {
    final long handle;

    public SipHeaders(long handle) {
        this.handle = handle;
    }

    native String getContentType(long handle);

    native String getEvent(long handle);

    native String getPayload(long handle);
}
