/*
 * Wraps a STUN message that lives in the native ortpjni library behind a long handle. The
 * constructor creates the message, the public wrappers forward to native calls with the checked
 * handle, and release frees it. Each wrapper goes through getHandle, so using a wrapper after
 * release throws RuntimeException instead of passing a zero handle to native code. Several natives
 * are package-private and take the handle directly, so other classes in this package can call them
 * with getHandle().
 */
package com.dravovio.eva.client.ice;

import java.net.InetSocketAddress;

public class StunMessage {

	static {
		// The library is loaded when the class is initialised, before any native method here can
		// run.
		System.loadLibrary("ortpjni"); 
	}

	/**
	 * Zero means there is no native message: either creation failed or release has already run.
	 */
	private long handle = 0;

	private native long  create();
	private native void  destroy(long handle);

	private native void  setType(long handle, int type);
	private native void  setMagicCookie(long handle, long magic_cookie);
	private native byte[] encode(long handle, String password);
	private native void  setTransactionId(long handle, byte[] t);

	private native boolean hasFingerprint(long handle);
	private native void    setHasFingerprint(long handle, boolean has);
	private native void    setHasMessageIntegrity(long handle, boolean has);
	private native int     getType(long handle);

	private native void    buildReqSimple(long handle, String ufrag, boolean use_candidate, boolean dummy, int id);

	private native boolean hasIceControlling(long handle);
	private native boolean hasIceControlled(long handle);
	private native void    setNonce(long handle, String nonce);
	private native void    setRealm(long handle, String realm);

	/**
	 * getMappedAddress, getNonce, getRealm, parseMessage and checkIntegrity have no public wrapper
	 * and are reachable only from this package.
	 */
	native InetSocketAddress getMappedAddress(long handle);
	private native InetSocketAddress getXorMappedAddress(long handle);
	private native int getErrorCodeClass(long handle);
	private native int getErrorCodeNumber(long handle);
	
	private native long getIceControlling(long handle);
	private native long getIceControlled(long handle);
	
	private native long getMagicCookie(long handle);
	private native byte[] getTransactionId(long handle);

	native String getNonce(long handle);
	native String getRealm(long handle);

	native boolean parseMessage(long handle, long length);
	native boolean checkIntegrity(long handle, long length, String password);
	
	private native String  getUserName(long handle);
	private native boolean hasUserName(long handle);
	
	private native boolean hasErrorCode(long handle);
	
	/**
	 * A zero handle from create counts as failure, so a successfully constructed instance always
	 * starts with a live handle.
	 */
	public StunMessage() {
		handle = this.create();
		if (handle == 0) {
			throw new RuntimeException("Can not create STUN message");
		}
	}

	/**
	 * Calling this twice is harmless, because the handle is zeroed after destroy and a second call
	 * does nothing. The class has no finalizer, so the native message stays allocated until this
	 * is called.
	 */
	public final void release() {
		if (handle != 0) {
			destroy(handle);
			handle = 0;
		}
	}

	public final void setType2(int type) {
		setType(getHandle(), type);
	}

	public final void setMagicCookie2(long cookie) {
		setMagicCookie(getHandle(), cookie);
	}

	/**
	 * Passes the password to the native encoder together with the handle and returns the byte
	 * array that the native side produces.
	 */
	public final byte[] encodeWithKey(String pwd) {
		return encode(getHandle(), pwd);
	}

	public final void setTransactionId2(byte[] transaction_id) {
		setTransactionId(getHandle(), transaction_id);
	}

	public final boolean hasFingerprint2() {
		return hasFingerprint(getHandle());
	}
	
	/**
	 * Here, and in enableMessageIntegrity, the flag can only be switched on. No public wrapper
	 * turns it off.
	 */
	public final void enableFingerprint() {
		setHasFingerprint(getHandle(), true);
	}

	public final void enableMessageIntegrity() {
		setHasMessageIntegrity(getHandle(), true);
	}

	public final int getType2() {
		return getType(getHandle());
	}

	/**
	 * Both boolean arguments of buildReqSimple are fixed to false; only the ufrag and the id vary.
	 */
	public final void buildRequest(String ufrag, int id) {
		buildReqSimple(getHandle(), ufrag, false, false, id);
	}

	public final boolean hasIceControlling2() {
		return hasIceControlling(getHandle());
	}

	public final boolean hasIceControlled2() {
		return hasIceControlled(getHandle());
	}

	public final void setNonce2(String nonce) {
		setNonce(getHandle(), nonce);
	}
	
	public final void setRealm2(String realm) {
		setRealm(getHandle(), realm);
	}

	public final long getIceControlling2() {
		return getIceControlling(getHandle());
	}

	public final long getIceControlled2() {
		return getIceControlled(getHandle());
	}

	public final long getMagicCookie2() {
		return getMagicCookie(getHandle());
	}

	public final byte[] getTransactionId2() {
		return getTransactionId(getHandle());
	}

	public final InetSocketAddress getXorMappedAddress2() {
		return getXorMappedAddress(getHandle());
	}

	public final String getUserName2() {
		return getUserName(getHandle());
	}

	public final boolean hasUserName2() {
		return hasUserName(getHandle());
	}

	public final boolean hasErrorCode2() {
		return hasErrorCode(getHandle());
	}

	public final int getErrorCodeClass2() {
		return getErrorCodeClass(getHandle());
	}

	public final int getErrorCodeNumber2() {
		return getErrorCodeNumber(getHandle());
	}

	/**
	 * This is the guard used by every public wrapper. It returns the live handle, or throws
	 * RuntimeException once release has zeroed it.
	 */
	final long getHandle() {
		if (handle != 0) {
			return handle;
		}
		throw new RuntimeException("STUN message is destroyed");
	}

	/**
	 * These package-private natives take the raw handle, so callers must pass getHandle() to keep
	 * the after-release check.
	 */
	native void setError(long stun_message, int code, int instance, String reason);
	
	native void setHasUseCandidate(long stun_message, boolean has);

	native void setPriority(long stun_message, long priority);

	native boolean  hasMessageIntegrity(long stun_message);
	
	native void     setUserName(long stun_message, String username);

	native boolean  hasPriority(long stun_message);
	native long     getPriority(long stun_message);
	native boolean  hasUseCandidate(long stun_message);

	/**
	 * The peer IP is an int, in the same form that IceNetwork.addressToInt produces for an IPv4
	 * address, and the port is passed separately.
	 */
	native void     setXorMappedAddress(long stun_message, int peerip, int peerport);
	native boolean  hasXorMappedAddress(long stun_message);

	native void     setIceControlling(long stun_message, long nodeId);
	native void     setIceControlled(long stun_message, long nodeId);

}
