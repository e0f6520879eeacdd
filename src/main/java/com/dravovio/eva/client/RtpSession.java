/*
 * Owns one native RTP session handle and exposes it as Java calls: the constructor creates it,
 * bindLocalAddress and the native address setters configure it, sendData and receivePacket move
 * media, and createEventQueue and sendEvent carry events. Every public method that reaches native
 * code reads the handle through getHandle, so use after the handle is zeroed throws instead of
 * reaching native code. Beside the native state the class keeps Java-side state: the cached send
 * and receive codecs, the last timestamp and the elapsed-time start. resetSession clears that
 * state together with the native reset.
 */
package com.dravovio.eva.client;

import android.os.SystemClock;

import com.dravovio.eva.client.audio.TelephoneEventDescriptor;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RtpSession {
    static {
        // The library must be loaded before applyPayloadType, whose native registration calls live
        // in it; TelephoneEventDescriptor.INSTANCE is registered once per class load.
        System.loadLibrary("ortpjni");
        applyPayloadType(TelephoneEventDescriptor.INSTANCE);
        System.loadLibrary("crypto");
    }

    long handle;
    long lastTimestamp;
    CodecInfo sendCodec;
    CodecInfo recvCodec;
    BlockingQueue<Character> pendingDtmf = new LinkedBlockingQueue<>();
    /**
     * Base for getElapsedTime; set when the object is built and again by resetSession.
     */
    private long startTime = SystemClock.elapsedRealtime();

    public RtpSession(int type) {
        // create returns 0 on failure, so a constructed session starts with a nonzero handle.
        this.handle = this.create(type);
        if (this.handle == 0L) {
            throw new RuntimeException("Can not create RTP session");
        }
    }

    /**
     * Maps a codec to a native registration by case-insensitive name, so "PCMA" and "pcma" match
     * alike. Speex picks a variant by clock rate: 8000 gives NB, 16000 WB and 32000 UWB. Any other
     * speex rate, and any unlisted name, registers nothing. The registration is static and takes
     * no session handle.
     */
    static void applyPayloadType(CodecInfo codecInfo) {
        String name = codecInfo.name;
        if ("speex".equalsIgnoreCase(name)) {
            switch (codecInfo.clockRate) {
                case 8000:
                    registerPayloadTypeSpeexNB(codecInfo.payloadType);
                    break;
                case 16000:
                    registerPayloadTypeSpeexWB(codecInfo.payloadType);
                    break;
                case 32000:
                    registerPayloadTypeSpeexUWB(codecInfo.payloadType);
                    break;
            }
        } else if ("H264".equalsIgnoreCase(name)) {
            registerPayloadTypeH264(codecInfo.payloadType);
        } else if ("PCMA".equalsIgnoreCase(name)) {
            registerPayloadTypePcma(codecInfo.payloadType);
        } else if ("PCMU".equalsIgnoreCase(name)) {
            registerPayloadTypePcmu(codecInfo.payloadType);
        } else if ("iLBC".equalsIgnoreCase(name)) {
            registerPayloadTypeIlbc(codecInfo.payloadType);
        } else if ("telephone-event".equalsIgnoreCase(name)) {
            registerPayloadTypeTelephoneEvent(codecInfo.payloadType);
        }
    }

    private native long create(int type);
    native void destroy(long handle);
    private native void dispatchEvent(long handle, long eventHandle);
    native float getRoundTripPropagation(long handle);

    private native int getPort(long handle);
    private native byte[] getRemoteAddress(long handle);
    private native int getRemotePort(long handle);
    private native int getRtcpPort(long handle);
    private native int getRtcpSocket(long handle);
    private native int getRtpSocket(long handle);
    private native RtpSessionStats getSessionStats(long handle);
    native int getSendClockRate(long handle);
    native int getSsrc(long handle);

    private native long recvPacket(long handle, long timestampMs);
    private native long registerEventQueue(long handle);

    private static native void registerPayloadTypeH264(int payloadType);
    private static native void registerPayloadTypeIlbc(int payloadType);
    private static native void registerPayloadTypePcma(int payloadType);
    private static native void registerPayloadTypePcmu(int payloadType);

    private static native void registerPayloadTypeSpeexNB(int payloadType);
    private static native void registerPayloadTypeSpeexUWB(int payloadType);
    private static native void registerPayloadTypeSpeexWB(int payloadType);
    private static native void registerPayloadTypeTelephoneEvent(int payloadType);

    private native void reset(long handle);
    native int send(long handle, byte[] payload, int offset, int length, long timestamp);
    native void sendDtmf(long handle, char digit, long timestamp);

    private native boolean setLocalAddress(long handle, String localAddress, int rtpPort, int rtcpPort);
    native boolean setRecvPayloadType(long handle, int payloadType);
    native boolean setRemoteAddress(long handle, String remoteAddress, int rtpPort);
    native boolean setSendPayloadType(long handle, int payloadType);

    public final int getLocalPort() {
        return this.getPort(this.getHandle());
    }

    public final int getLocalRtcpPort() {
        return this.getRtcpPort(this.getHandle());
    }

    public final int getRemotePortNumber() {
        return this.getRemotePort(this.getHandle());
    }

    public final int getRtpSocketFd() {
        return this.getRtpSocket(this.getHandle());
    }

    public final int getRtcpSocketFd() {
        return this.getRtcpSocket(this.getHandle());
    }

    public final RtpSessionStats getStatistics() {
        return this.getSessionStats(this.getHandle());
    }

    public final String getRemoteHost() {
        // The native side returns raw address bytes. A 4-byte array becomes IPv4 text and a
        // 16-byte array IPv6 text. Any other length makes getByAddress throw, which ends as null,
        // the same result as a null array.
        byte[] addressBytes = this.getRemoteAddress(this.getHandle());
        if (addressBytes != null) {
            try {
                return InetAddress.getByAddress(addressBytes).getHostAddress();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public final long getElapsedTime() {
        // Milliseconds since construction or the last resetSession. elapsedRealtime keeps counting
        // through device sleep and ignores wall-clock changes.
        return SystemClock.elapsedRealtime() - this.startTime;
    }

    public final RtpEventQueue createEventQueue() {
        // If the native registration returns 0, the queue is still built, and its first poll
        // throws.
        return new RtpEventQueue(this.registerEventQueue(this.getHandle()));
    }

    /**
     * Clears the cached codecs and the last timestamp along with the native state, and restarts
     * the elapsed-time clock.
     */
    public final void resetSession() {
        this.reset(this.getHandle());
        this.recvCodec = null;
        this.sendCodec = null;
        this.lastTimestamp = 0L;
        this.startTime = SystemClock.elapsedRealtime();
    }

    public final void bindLocalAddress() {
        if (!this.setLocalAddress(this.getHandle(), "0.0.0.0", -1, -1)) {
            throw new RuntimeException("Can not set local address for RTP session");
        }
    }

    public final RtpPacket receivePacket(long timeoutMs) {
        // Native 0 becomes null. A nonzero handle is wrapped in an RtpPacket, whose native memory
        // is freed only by its release method.
        long packetHandle = this.recvPacket(this.getHandle(), timeoutMs);
        return packetHandle != 0L ? new RtpPacket(packetHandle) : null;
    }

    public final void sendData(byte[] payload, int offset, int length, long timestamp) {
        // Checks for null and that length fits the array before the native send. For example, a
        // 160-byte payload with length 200 throws IllegalArgumentException.
        if (payload == null) {
            throw new NullPointerException("The \"buffer\" can not be null");
        }
        if (length > payload.length) {
            throw new IllegalArgumentException("The \"length\" is too big");
        }
        this.send(this.getHandle(), payload, offset, length, timestamp);
    }

    public final void sendEvent(RtpEvent event) {
        this.dispatchEvent(this.getHandle(), event.getHandle());
    }

    /**
     * Central guard for native calls: returns the handle, or throws once it is 0.
     */
    final long getHandle() {
        long handle = this.handle;
        if (handle == 0L) {
            throw new RuntimeException("RTP session is destroyed");
        }
        return handle;
    }
}
