/*
 * Consumer interface through which received RTP packets are handed over one at a time.
 */
package com.dravovio.eva.client;

public interface RtpInputInterface {
	public boolean receive(RtpPacket packet);
}
