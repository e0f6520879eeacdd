/*
 * Media direction of an RTP stream. valueOf(int) maps codes 0 to 3 as in SdpMode, turning lower
 * codes into INACTIVE and higher ones into SENDRECV.
 */
package com.dravovio.eva.client;

public enum RtpMode {
	INACTIVE,
	RECVONLY,
	SENDONLY,
	SENDRECV;
	
	public static RtpMode valueOf(int mode) {
		return mode <= INACTIVE.ordinal() ?
				INACTIVE :
					mode == RECVONLY.ordinal() ?
							RECVONLY :
								(mode == SENDONLY.ordinal() ?
									SENDONLY :
									SENDRECV);
	}	
}
