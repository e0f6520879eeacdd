package com.dravovio.eva.client;

/**
 * RTP Payload type constants
 */
public final class RtpPayload {
	// Static payload types
	public static final int   PCMU = 0;                 // Assigned
    public static final int   PCMA = 8;                 // Assigned
	
	// Dynamic payload types
	public static final int   SPEEX_NB = 110;			// Dynamic
	/**
	 * Dynamic types must lie in the range 96 to 127 and match the rtpmap numbers negotiated in
	 * SDP; they must not collide with each other.
	 */
	public static final int   SPEEX_WB = 111;			// Dynamic
	public static final int   SPEEX_UWB = 112;			// Dynamic
	public static final int   ILBC = 113;				// Dynamic
	
	// H.264
	public static final int   H264_WIDEBAND = 96;		// Dynamic
	
	// Telephone-event
    public static final int   TELEPHONE_EVENT = 101;    // Dynamic
	

	// No need to instance
	private RtpPayload() {}
}
