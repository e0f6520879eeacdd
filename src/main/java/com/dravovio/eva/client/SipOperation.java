/*
 * Wraps one native SIP operation handle and exposes call control, registration, subscription and
 * transfer as synchronized Java methods. Each action fetches the handle through requireHandle and
 * passes it to the matching native call, all under the instance lock, so close cannot free the
 * handle between the check and its use. After close zeroes the handle, every action throws, while
 * a repeated close does nothing. SDP sessions come back as SdpSession wrappers, or null when the
 * native side reports none.
 */
package com.dravovio.eva.client;

public class SipOperation {
    static {
        System.loadLibrary("sofiasipjni");
    }

    /**
     * Nonzero while the native operation is live; within this class only close sets it to 0.
     */
    long handle;

    public SipOperation(long handle) {
        this.handle = handle;
    }

    private native void answer(long handle, String contentType, String payload);
    private native void busy(long handle);

    private native void bye(long handle);
    private native void cancel(long handle);
    private native void decline(long handle);

    private native void destroy(long handle);
    private native String getContactDisplayName(long handle);
    private native String getContactSipAddress(long handle);
    private native long getLocalSdpSession(long handle);
    private native String getReferToWithReplaces(long handle);
    private native long getRemoteSdpSession(long handle);
    private native void hold(long handle);
    private native void info(long handle, String contentType, String payload);
    private native void invite(long handle, String recipient, String contentType, String payload);

    private native void refer(long handle, String target);

    private native void register(long handle);
    private native void ringing(long handle);
    private native void subscribe(long handle, String event, String accept);
    private native void unhold(long handle);
    private native void unregister(long handle);
    private native void unsubscribe(long handle);

    /**
     * Not synchronized itself, because every caller already holds the instance lock.
     */
    private long requireHandle() {
        long handle = this.handle;
        if (handle == 0L) {
            throw new RuntimeException("SIP operation is destroyed");
        } else {
            return handle;
        }
    }

    /**
     * contentType and payload reach the native answer as given; no null check is made here.
     */
    public final synchronized void acceptCall(String contentType, String payload) {
        long handle = this.requireHandle();
        this.answer(handle, contentType, payload);
    }

    public final synchronized void cancelCall() {
        long handle = this.requireHandle();
        this.cancel(handle);
    }

    /**
     * Zeroing after destroy makes a repeated close a no-op and makes every other method throw.
     */
    public final synchronized void close() {
        long handle = this.handle;
        if (handle != 0L) {
            this.destroy(handle);
            this.handle = 0L;
        }
    }

    public final synchronized void declineCall() {
        long handle = this.requireHandle();
        this.decline(handle);
    }

    public final synchronized String getContactAddress() {
        long handle = this.requireHandle();
        return this.getContactSipAddress(handle);
    }

    public final synchronized String getContactName() {
        long handle = this.requireHandle();
        // A null name passes through unchanged. Leading and trailing quote runs are counted: a
        // 7-character name that is Alice wrapped in quotes gives start 1 and end 6, so Alice comes
        // back. A name made only of quotes, such as two quote characters (start 2, end 0), fails
        // start <= end and is returned as is.
        String name = this.getContactDisplayName(handle);
        if (name != null) {
            // Strip surrounding double quotes, but only when both ends are quoted.
            int start;
            for (start = 0; start < name.length() && name.charAt(start) == '"'; start++) {
            }
            int end;
            for (end = name.length(); end > 0 && name.charAt(end - 1) == '"'; end--) {
            }
            if (start != 0 && end != name.length() && start <= end) {
                return name.substring(start, end);
            }
        }
        return name;
    }

    public final synchronized SdpSession getLocalSession() {
        long handle = this.requireHandle();
        // Native 0 means no local SDP is available and becomes null.
        long sdpHandle = this.getLocalSdpSession(handle);
        return sdpHandle != 0L ? new SdpSession(sdpHandle) : null;
    }

    public final synchronized String getReferToHeader() {
        long handle = this.requireHandle();
        return this.getReferToWithReplaces(handle);
    }

    public final synchronized SdpSession getRemoteSession() {
        long handle = this.requireHandle();
        // Native 0 means no remote SDP is available and becomes null.
        long sdpHandle = this.getRemoteSdpSession(handle);
        return sdpHandle != 0L ? new SdpSession(sdpHandle) : null;
    }

    public final synchronized void hangUp() {
        long handle = this.requireHandle();
        this.bye(handle);
    }

    public final synchronized void holdCall() {
        long handle = this.requireHandle();
        this.hold(handle);
    }

    public final synchronized void markBusy() {
        long handle = this.requireHandle();
        this.busy(handle);
    }

    public final synchronized void registerAccount() {
        long handle = this.requireHandle();
        this.register(handle);
    }

    public final synchronized void resumeCall() {
        long handle = this.requireHandle();
        this.unhold(handle);
    }

    public final synchronized void sendInfo(String contentType, String payload) {
        long handle = this.requireHandle();
        this.info(handle, contentType, payload);
    }

    public final synchronized void sendRinging() {
        long handle = this.requireHandle();
        this.ringing(handle);
    }

    public final synchronized void startCall(String to, String contentType, String payload) {
        long handle = this.requireHandle();
        this.invite(handle, to, contentType, payload);
    }

    public final synchronized void subscribeTo(String event, String accept) {
        long handle = this.requireHandle();
        this.subscribe(handle, event, accept);
    }

    public final synchronized void transfer(String target) {
        long handle = this.requireHandle();
        this.refer(handle, target);
    }

    public final synchronized void unregisterAccount() {
        long handle = this.requireHandle();
        this.unregister(handle);
    }

    public final synchronized void unsubscribeFrom() {
        long handle = this.requireHandle();
        this.unsubscribe(handle);
    }
}
