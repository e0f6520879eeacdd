package com.dravovio.eva.client;

/**
 * Outgoing RTP sink; each call passes its own timestamp.
 */
public interface RtpOutputInterface {
	void setSentTimestamp(long timestamp);
	void send(byte[] data,
			int offset,
			int length,
			long timestamp);
	void sendTs(byte[] data,
			int offset, // Offset of the actual data
			int length, // Length of the actual data only
			long timestamp);
}
