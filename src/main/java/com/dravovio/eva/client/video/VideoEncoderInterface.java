/*
 * Declares a video encoder's contract: setters for frame rate, bit rate, width, height and frame
 * interval, start and stop calls, and byte-array frames pushed in and pulled out.
 */
package com.dravovio.eva.client.video;

/**
 * Interface for video encoder.
 * 
 */
public interface VideoEncoderInterface {
	public void start();

	public void stop();

	public int getSampleRate();

	public float getFrameRate();

	public void setFrameRate(float frameRate);

	public void setBitRate(int bitRate);

	public void setWidth(int width);

	public void setHeight(int height);

	public void setFrameInterval(int seconds);

	public void push(byte[] frame);

	public byte[] pull();

	public int getColorFormat();
}
