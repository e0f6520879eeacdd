/*
 * Wraps a native RTP event handle from the ortpjni library. Events are either created natively by
 * type or wrapped from an existing handle. Every public accessor goes through getHandle, which
 * rejects a zero handle. getEventName maps a numeric type to a readable name.
 */
package com.dravovio.eva.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class RtpEvent {
    long handle;

    private native long create(int eventType);

    private native int getEventData(long handle);

    private native long getEventTime(long handle);

    private native InetAddress getPacketSourceAddress(long handle);

    private native int getType(long handle);

    private native void setEventData(long handle, int data);

    static {
        // Loads the native library when the class is first used, before any native method here can
        // be called.
        System.loadLibrary("ortpjni");
    }

    /**
     * Creates a native event; a zero handle means creation failed and no object is returned.
     */
    public RtpEvent(int eventType) {
        handle = create(eventType);
        if (handle == 0) {
            throw new RuntimeException("Can not create RTP event");
        }
    }

    /**
     * Wraps an existing native handle without checking it, so a zero handle fails later, in
     * getHandle.
     */
    public RtpEvent(long p) {
        handle = p;
    }

    public static String getEventName(int eventType) {
        String[] eventNames = new String[]{"", "ORTP_EVENT_STUN_PACKET_RECEIVED", "ORTP_EVENT_PAYLOAD_TYPE_CHANGED", "ORTP_EVENT_TELEPHONE_EVENT", "ORTP_EVENT_RTCP_PACKET_RECEIVED", "ORTP_EVENT_RTCP_PACKET_EMITTED", "ORTP_EVENT_ZRTP_ENCRYPTION_CHANGED", "ORTP_EVENT_ZRTP_SAS_READY", "ORTP_EVENT_ICE_CHECK_LIST_PROCESSING_FINISHED", "ORTP_EVENT_ICE_SESSION_PROCESSING_FINISHED", "ORTP_EVENT_ICE_GATHERING_FINISHED", "ORTP_EVENT_ICE_LOSING_PAIRS_COMPLETED", "ORTP_EVENT_ICE_RESTART_NEEDED"};
        // Only types 1 to 12 have names, and any other value returns null. For example, 4 gives
        // ORTP_EVENT_RTCP_PACKET_RECEIVED.
        return ((eventType <= 0 || eventType >= 13) ? null : eventNames[eventType]);
    }

    public final int getEventType() {
        return getType(getHandle());
    }

    native void destroy(long handle);

    /**
     * A zero handle stands for a destroyed or never-created event, so every accessor that calls
     * this throws instead of passing zero to native code.
     */
    public final long getHandle() {
        if (handle == 0) {
            throw new RuntimeException("RTP event is destroyed");
        } else {
            return handle;
        }
    }

    public native InetSocketAddress getEventEndpoint(long handle);

    native long getPacket(long handle);

    public final int getData() {
        return getEventData(getHandle());
    }

    public final void setData(int data) {
        setEventData(getHandle(), data);
    }

    public final InetAddress getSourceAddress() {
        return getPacketSourceAddress(getHandle());
    }

    public final long getTime() {
        return getEventTime(getHandle());
    }
}
