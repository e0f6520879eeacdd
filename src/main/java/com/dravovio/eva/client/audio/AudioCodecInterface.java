/*
 * Contract for a codec that turns 16-bit samples into bytes and back; TrackProcessor treats
 * decode's result as the number of samples to play.
 */
package com.dravovio.eva.client.audio;

public interface AudioCodecInterface {
	int getChunkSize();
	
	int getFrameSize();
	
	int getSampleRate();
	
	int decode(byte[] encoded, int offset, int encodedLength, short[] decoded, int offset2, int decodedLength);

	int encode(short[] rawData, int rawOffset, int rawLength, byte[] encoded, int encodedOffset, int encodedLength);
	
	void destroy();
}
