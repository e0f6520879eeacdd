package com.dravovio.eva.client;

/**
 * SDP session level media direction constants
 */
public final class SdpMode {
	// No media flows in either direction.
	public static final int   INACTIVE = 0x0000;

	// Media can flow from far end to near end.
	public static final int   RECVONLY = 0x0001;

	// Media can flow from near end to far end.
	public static final int   SENDONLY = 0x0002;

	// Media can flow in both direction.
	public static final int   SENDRECV = 0x0003;	
	
	// No need to instance.
	private SdpMode() {}
}
