package com.dravovio.eva.client.video;

import android.os.Process;
import android.util.Log;

import com.dravovio.eva.client.FrameSink;
import com.dravovio.eva.client.H264Constants;

import java.nio.ByteBuffer;

public final class VideoProcessor extends Thread
{
    /**
     * Scratch space for every STAP-A and FU-A packet; its 1388 bytes bound each packet, and each
     * write reuses it.
     */
    private final byte[] packetBuffer = new byte[1388];
    private final VideoEncoder encoder;
    private final FrameSink sink;
    /**
     * Latest SPS and PPS without start codes; kept across config outputs and reallocated only when
     * a size changes.
     */
    private byte[] spsBytes, ppsBytes;

    public VideoProcessor(VideoEncoder encoder, FrameSink sink)
    {
        this.encoder = encoder;
        this.sink = sink;
    }

    @Override
    public void run()
    {
        try
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

            long presentationTimestamp = 0;
            // A 90 kHz clock divided by getFrameRate() and truncated; 30 gives 3000 ticks
            // per unit.
            int timestampIncrement = (int) (90000.0F / this.encoder.getFrameRate());
            this.sink.flush();
            while (true)
            {
                byte[] data = this.encoder.dequeueOutput();
                // Interrupt is checked after each dequeue; the sleep below also ends the thread
                // through InterruptedException.
                if (Thread.currentThread().isInterrupted())
                {
                    return;
                }
                if (data == null)
                {
                    Thread.sleep(20L);
                }
                else
                {
                    int frameType = 31 & data[H264Constants.StartCode.startCodeLength];
                    if (frameType == H264Codec.TYPE_PPS || frameType == H264Codec.TYPE_SPS)
                    {
                        // Scans from just after the first start code with a rolling 32-bit window
                        // that equals 1 once the last four bytes read are 00 00 00 01; j then
                        // points past them. With no second start code, pivot is -1 and the stored
                        // sets stay unchanged.
                        int i = H264Constants.StartCode.startCodeLength;
                        int mask = 0;
                        int j = i;
                        // Find the start code separating SPS from PPS
                        while (true)
                        {
                            if (j >= data.length)
                            {
                                j = -1;
                                break;
                            }
                            mask = (mask << 8 & -1) | (data[j] & 255);
                            if (mask == 1)
                            {
                                j++;
                                break;
                            }
                            j++;
                        }
                        int pivot = j;
                        if (pivot != -1)
                        {
                            // The SPS runs from i to the second start code. With startCodeLength 4
                            // and a 22-byte buffer holding a 10-byte SPS and a 4-byte PPS, pivot
                            // is 18, spsSize is 18 - 4 - 4 = 10 and ppsSize is 22 - 18 = 4.
                            int spsSize = (pivot - H264Constants.StartCode.startCodeLength) - i;
                            int ppsSize = data.length - pivot;
                            if (this.spsBytes == null || this.spsBytes.length != spsSize)
                            {
                                this.spsBytes = new byte[spsSize];
                            }
                            if (this.ppsBytes == null || this.ppsBytes.length != ppsSize)
                            {
                                this.ppsBytes = new byte[ppsSize];
                            }
                            System.arraycopy(data, i, this.spsBytes, 0, spsSize);
                            System.arraycopy(data, pivot, this.ppsBytes, 0, ppsSize);
                        }
                    }
                    else
                    {
                        // Only non-config units advance the clock, one step each; config units
                        // leave it unchanged.
                        presentationTimestamp += (long) timestampIncrement;
                        // Send SPS and PPS as a STAP-A packet before each IDR frame
                        if (frameType == H264Codec.TYPE_I && this.spsBytes != null && this.ppsBytes != null)
                        {
                            // ByteBuffer is big-endian, so each size goes out as a network-order
                            // 16-bit field ahead of its set.
                            ByteBuffer bb = ByteBuffer.wrap(this.packetBuffer);
                            bb.put((byte) H264Codec.TYPE_STAP_A);
                            bb.putShort((short) this.spsBytes.length);
                            bb.put(this.spsBytes);
                            bb.putShort((short) this.ppsBytes.length);
                            bb.put(this.ppsBytes);
                            frameType = this.spsBytes.length + 3 + 2 + this.ppsBytes.length;
                            this.sink.write(this.packetBuffer, 0, frameType, presentationTimestamp);
                        }
                        // Payload size without the start code; 1388 is the single-packet limit.
                        frameType = data.length - H264Constants.StartCode.startCodeLength;
                        if (frameType <= 1388)
                        {
                            this.sink.write(data, H264Constants.StartCode.startCodeLength, frameType, presentationTimestamp);
                        }
                        else
                        {
                            // Split large NAL units into FU-A fragments
                            this.packetBuffer[0] = (byte) (((data[H264Constants.StartCode.startCodeLength] & 224) | H264Codec.TYPE_FU_A));
                            // The FU indicator above keeps the header's top three bits (224) with
                            // type FU-A; the FU header carries the original type with the start
                            // bit (128) set.
                            this.packetBuffer[1] = (byte) (((data[H264Constants.StartCode.startCodeLength] & 31) | 128));
                            int offset = H264Constants.StartCode.startCodeLength + 1;
                            // The NAL header byte itself is not copied, only the bytes after it,
                            // in pieces of at most 1386 so each packet with its two header bytes
                            // fits in 1388. A 3000-byte unit leaves 2999 bytes, sent as 1386, 1386
                            // and 227, in writes of 1388, 1388 and 229 bytes.
                            int remaining = frameType - 1;
                            while (remaining > 0)
                            {
                                frameType = 1386;
                                if (remaining <= 1386)
                                {
                                    frameType = remaining;
                                    // The end bit (64) marks the last fragment.
                                    this.packetBuffer[1] = (byte) (this.packetBuffer[1] | 64);
                                }
                                System.arraycopy(data, offset, this.packetBuffer, 2, frameType);
                                this.sink.write(this.packetBuffer, 0, frameType + 2, presentationTimestamp);
                                remaining -= frameType;
                                offset += frameType;
                                // Clears the start bit after the first fragment so only that one
                                // carries it.
                                this.packetBuffer[1] = (byte) (this.packetBuffer[1] & (byte)127);
                            }
                        }
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
        }
        catch (Throwable t)
        {
            Log.e("VideoProcessor", "Error processing video stream", t);
        }
    }
}
