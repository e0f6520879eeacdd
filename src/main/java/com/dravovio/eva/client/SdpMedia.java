/*
 * Reads one SDP media section through a native handle (address, port, attributes and rtpmap
 * entries) and derives from them where its RTCP traffic goes.
 */
package com.dravovio.eva.client;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.regex.Pattern;

public class SdpMedia {
    final long handle;

    public SdpMedia(long handle) {
        this.handle = handle;
    }

    private native String getAddress(long handle);
    private native SdpAttribute[] getAttributes(long handle);
    private native int getPort(long handle);

    private native long getRtpMap(long handle);
    native int getMode(long handle);

    public final String getAddressText() {
        return this.getAddress(this.handle);
    }

    public final SdpAttribute[] getAttributeList() {
        return this.getAttributes(this.handle);
    }

    public final int getPortNumber() {
        return this.getPort(this.handle);
    }

    /**
     * Defaults to the media address and the media port plus one, so port 5004 with no rtcp
     * attribute gives 5005. The first "rtcp" attribute then overrides: value "5010" gives port
     * 5010 on the media address, and "5010 IN IP4 host" also replaces the address with the token
     * after IN IP4. On a parse error, whatever was read so far stays, and later rtcp attributes
     * are ignored.
     */
    public final InetSocketAddress getRtcpAddress() {
        String address = this.getAddressText();
        int port = this.getPortNumber() + 1;
        SdpAttribute[] attributes = this.getAttributeList();
        if (attributes != null) {
            for (SdpAttribute attribute : attributes) {
                if (attribute.getName().equalsIgnoreCase("rtcp")) {
                    String value = attribute.getValue();
                    Scanner scanner = new Scanner(value);
                    try {
                        port = scanner.nextInt();
                        if (scanner.findInLine(Pattern.compile("IN IP4")) != null) {
                            address = scanner.next();
                        }
                    } catch (RuntimeException e) {
                        Log.w("SdpMedia", "Error parsing 'rtcp' attribute", e);
                    }
                    break;
                }
            }
        }
        // InetSocketAddress rejects a port outside 0 to 65535 and tries to resolve the address
        // text.
        return new InetSocketAddress(address, port);
    }

    public final SdpRtpMap getRtpMapEntry() {
        // Native 0 means there is no rtpmap entry and becomes null.
        long handle = this.getRtpMap(this.handle);
        return handle != 0L ? new SdpRtpMap(handle) : null;
    }
}
