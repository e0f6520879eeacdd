/*
 * Turns an H264 RTP stream into start-coded NAL units for a VideoPlayer2 decoder. accept stores
 * packets in a queue from the delivering thread, and run drains that queue on this thread. run
 * reassembles FU-A fragments, unpacks STAP-A aggregates, keeps the latest SPS and PPS, and sends
 * frames through a small queue that playQueue joins into one buffer per hand-off. Frames are
 * dropped until both parameter sets are known, and a changed set makes the decoder restart. Each
 * pass of the outer loop builds a new decoder seeded from the sprop-parameter-sets in codecConfig.
 * The surface fades out after more than 3000 ms without output and at the end of each pass.
 */
package com.dravovio.eva.client.video;

import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.dravovio.eva.client.H264Constants;
import com.dravovio.eva.client.PacketFilter;
import com.dravovio.eva.client.RtpPacket;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoPlayer extends Thread implements PacketFilter {
    private static final String FORMAT_PARAM_SPS_PPS = "sprop-parameter-sets=(\\S+),(\\S+)";
    private static final String TAG = "StreamToVideo";
    private static final String TAG_REGEX = "VideoPlayer";
    /**
     * Read at the start of each decoder pass; only the sprop-parameter-sets pair is used from it.
     */
    public String codecConfig;
    long clockBase;
    long clockOffset;
    /**
     * FU-A payloads of the NAL unit being rebuilt, in arrival order, each still starting with its
     * two-byte FU indicator and header.
     */
    private ArrayList<byte[]> fragments = new ArrayList<>(10);
    /**
     * No capacity is given, so offer in accept fails only at the queue's Integer.MAX_VALUE bound.
     */
    private BlockingQueue<RtpPacket> inputQueue = new LinkedBlockingQueue();
    /**
     * Sequence number of the last FU-A packet, or -1 before the first one.
     */
    private int lastFragmentSeq = -1;
    /**
     * elapsedRealtime of the last hand-off to the decoder, also reset when a pass starts; it
     * drives the 3000 ms fade check.
     */
    private long lastRenderTime;
    /**
     * -1 until a packet is seen; used only to log sequence gaps.
     */
    private int lastSeqNumber = -1;
    /**
     * RTP timestamp of the previous packet; set to 0 when fragments are abandoned so the next
     * packet counts as a new timestamp.
     */
    private long lastTimestamp = 0;
    /**
     * Latest PPS with its start code prepended.
     */
    private byte[] ppsData;
    /**
     * Frames waiting for the next playQueue hand-off.
     */
    private ArrayDeque<TimedFrame> queue = new ArrayDeque<>();
    private byte[] spsData;
    /**
     * Holds one of the CodecState values.
     */
    private int state = 1;
    public SurfaceView surfaceView;

    /**
     * INITIAL means no parameter sets were sent to this decoder yet, STREAMING means they were,
     * and RESET_NEEDED means a stored set changed and the decoder must restart before the next
     * frame.
     */
    static final class CodecState {
        public static final int INITIAL = 1;
        public static final int RESET_NEEDED = 3;
        public static final int STREAMING = 2;

        CodecState() {
        }
    }

    /**
     * A start-coded NAL unit with the RTP timestamp it arrived with.
     */
    final class TimedFrame {
        public long timestamp;
        public byte[] data;

        public TimedFrame(long ts, byte[] payload) {
            this.timestamp = ts;
            this.data = payload;
        }
    }

    /**
     * Frames that arrive before both SPS and PPS are known are dropped. When not yet streaming,
     * SPS then PPS are sent in one hand-off stamped with this frame's timestamp, after a decoder
     * restart if state is 3. The frame itself is then queued and played right away.
     */
    private void queueFrame(TimedFrame timedFrame, VideoPlayer2 videoPlayer2) {
        if (this.spsData != null && this.ppsData != null) {
            if (this.state != 2) {
                if (this.state == 3) {
                    videoPlayer2.restart();
                }
                this.queue.clear();
                this.queue.offer(new TimedFrame(timedFrame.timestamp, this.spsData));
                this.queue.offer(new TimedFrame(timedFrame.timestamp, this.ppsData));
                playQueue(videoPlayer2);
                this.state = 2;
            }
            this.queue.offer(timedFrame);
            playQueue(videoPlayer2);
        }
    }

    /**
     * Joins all queued frames in order into one array and hands it to the decoder with the first
     * nonzero timestamp. For example, a 12-byte SPS and an 8-byte PPS give a 20-byte buffer. An
     * empty queue sends nothing and leaves lastRenderTime unchanged.
     */
    private void playQueue(VideoPlayer2 videoPlayer2) {
        Log.d(TAG, String.format("Playing queue. size = %d", new Object[]{Integer.valueOf(this.queue.size())}));
        Iterator it = this.queue.iterator();
        int size = 0;
        while (it.hasNext()) {
            size += ((TimedFrame) it.next()).data.length;
        }
        if (size > 0) {
            byte[] futureNal = new byte[size];
            ByteBuffer byteBuffer = ByteBuffer.wrap(futureNal);
            long ts = 0;
            Iterator it2 = this.queue.iterator();
            while (it2.hasNext()) {
                TimedFrame tf2 = (TimedFrame) it2.next();
                if (ts == 0) {
                    ts = tf2.timestamp;
                }
                byteBuffer.put(tf2.data);
            }
            this.queue.clear();
            videoPlayer2.onEncodedFrame(ts, futureNal);
            this.lastRenderTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Returns a new array with the start code first and the data after it.
     */
    private static byte[] prependStartCode(byte[] data) {
        byte[] result = new byte[(data.length + H264Constants.StartCode.startCodeLength)];
        System.arraycopy(H264Constants.StartCode.startCode, 0, result, 0, H264Constants.StartCode.startCodeLength);
        System.arraycopy(data, 0, result, H264Constants.StartCode.startCodeLength, data.length);
        return result;
    }

    private void storeParameterSet(byte[] data) {
        // The NAL type is the low five bits of byte 4 of the start-coded unit; types other than
        // SPS and PPS are ignored.
        byte nalType = (byte) (data[4] & 31);
        if (nalType == H264Codec.TYPE_PPS) {
            // Only a set that differs from a stored one forces a restart; the first set, or an
            // identical repeat, leaves the state alone.
            if (!(this.ppsData == null || Arrays.equals(data, this.ppsData))) {
                this.state = 3;
            }
            this.ppsData = data;
        } else if (nalType == H264Codec.TYPE_SPS) {
            if (!(this.spsData == null || Arrays.equals(data, this.spsData))) {
                this.state = 3;
            }
            this.spsData = data;
        }
    }

    @Override
    public final boolean accept(RtpPacket packet) {
        // Packets that are refused are not queued, so run never sees them.
        boolean result = this.inputQueue.offer(packet);
        if (!result) {
            Log.w(TAG, "Not enough space in InputQueue. Packet lost.");
        }
        return result;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // Each pass is one decoder's lifetime; after an error the loop starts a fresh decoder
        // unless the thread was interrupted.
        while (!isInterrupted()) {
            try {
                this.clockOffset = 0;
                this.clockBase = 0;
                // A new decoder needs the parameter sets again, and nothing left by the last one.
                this.state = 1;
                this.queue.clear();
                this.fragments.clear();
                VideoPlayer2 videoPlayer2 = new VideoPlayer2();
                videoPlayer2.surfaceView = this.surfaceView;
                String str = this.codecConfig;
                if (str == null) {
                    Log.i(TAG_REGEX, "Codec config string is null");
                } else {
                    // The first group is greedy, so "sprop-parameter-sets=a,b,c" yields "a,b" and
                    // "c"; the two strings go to the decoder unparsed.
                    Matcher m = Pattern.compile(FORMAT_PARAM_SPS_PPS).matcher(str);
                    if (m.find()) {
                        videoPlayer2.spsBase64 = m.group(1);
                        videoPlayer2.ppsBase64 = m.group(2);
                    } else {
                        Log.i(TAG_REGEX, "SPS/PPS not found in codec config string: " + str);
                    }
                }
                videoPlayer2.start();
                try {
                    this.lastRenderTime = SystemClock.elapsedRealtime();
                    while (!isInterrupted()) {
                        // The 100 ms timeout keeps the interrupt and fade checks running when no
                        // packets arrive.
                        RtpPacket packet = this.inputQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (packet != null) {
                            try {
                                // Each native accessor takes the packet handle, so the check runs
                                // before each one.
                                packet.checkNotDestroyed();
                                int length = packet.getLength(packet.handle);
                                packet.checkNotDestroyed();
                                long timestamp = packet.getTimestamp(packet.handle);
                                packet.checkNotDestroyed();
                                int marker = packet.getMarker(packet.handle);
                                packet.checkNotDestroyed();
                                int seqNumber = packet.getSeqNumber(packet.handle);
                                byte[] payload = packet.readPayload();
                                // A new timestamp marks a new picture, so pending frames are
                                // flushed unless an FU-A unit is only partly rebuilt.
                                if (this.lastTimestamp != timestamp) {
                                    this.lastTimestamp = timestamp;
                                    if (this.fragments.size() == 0) {
                                        playQueue(videoPlayer2);
                                    }
                                }
                                byte packettype = (byte) (payload[0] & 31);
                                Log.d(TAG, String.format("Received packet type = %d (0x%02X) length = %d timestamp = %d, seqNumber = %d, marker = %d", new Object[]{Integer.valueOf(packettype), Integer.valueOf(payload[0]), Integer.valueOf(length), Long.valueOf(timestamp), Integer.valueOf(seqNumber), Integer.valueOf(marker)}));
                                int seqn = this.lastSeqNumber;
                                // RTP sequence numbers wrap from 65535 to 0; a gap is only logged,
                                // and processing goes on.
                                int expectedSeq = seqn == 65535 ? 0 : seqn + 1;
                                if (!(this.lastSeqNumber == -1 || expectedSeq == seqNumber)) {
                                    Log.e(TAG, String.format("SEQUENCE BROKEN: last = %d cur = %d", new Object[]{Integer.valueOf(this.lastSeqNumber), Integer.valueOf(seqNumber)}));
                                }
                                ByteBuffer byteBuffer;
                                if (packettype == H264Codec.TYPE_FU_A) {
                                    // In the FU header, bit 7 marks the first fragment and bit 6
                                    // marks the last one.
                                    boolean startbit = (payload[1] & 128) == 128;
                                    boolean endbit = (payload[1] & 64) == 64;
                                    if (startbit) {
                                        // A new start throws away an unfinished unit.
                                        if (this.fragments.size() != 0) {
                                            Log.w(TAG, "Receiving FU start packet while previous is not finished.");
                                            this.fragments.clear();
                                        }
                                        this.fragments.add(payload);
                                    } else if (this.fragments.size() == 0) {
                                        Log.w(TAG, "Receiving continuation FU packet but no start.");
                                    } else {
                                        expectedSeq = this.lastFragmentSeq;
                                        int expectedFragmentSeq = expectedSeq == 65535 ? 0 : expectedSeq + 1;
                                        // A gap inside the fragment run drops the whole unit; its
                                        // later fragments then fall into the no-start branch until
                                        // the next start bit.
                                        if (!(this.lastFragmentSeq == -1 || seqNumber == expectedFragmentSeq)) {
                                            Log.w(TAG, "Fragments sequence is broken. Ignoring the whole frame.");
                                            this.fragments.clear();
                                        } else {
                                            this.fragments.add(payload);
                                        }
                                    }
                                    // A packet with both start and end bits set is rebuilt on its
                                    // own.
                                    if (endbit && this.fragments.size() != 0) {
                                        byte[] aggregated;
                                        Iterator it = this.fragments.iterator();
                                        // The length is the start code, plus one header byte, plus
                                        // each fragment minus its two FU bytes; fragments of 100,
                                        // 100 and 50 bytes give startCodeLength + 1 + 98 + 98 +
                                        // 48.
                                        int aggLength = 0;
                                        while (it.hasNext()) {
                                            if (aggLength == 0) {
                                                aggLength = H264Constants.StartCode.startCodeLength + 1;
                                            }
                                            aggLength += ((byte[]) it.next()).length - 2;
                                        }
                                        aggregated = new byte[aggLength];
                                        it = this.fragments.iterator();
                                        boolean first = true;
                                        int offset = 0;
                                        while (it.hasNext()) {
                                            byte[] frag = (byte[]) it.next();
                                            if (first) {
                                                // Rebuild the NAL header from the FU indicator's NRI and the FU header's type
                                                byte fuIndicator = frag[0];
                                                byte fuHeader = frag[1];
                                                byte newType = (byte) (fuHeader & 31);
                                                System.arraycopy(H264Constants.StartCode.startCode, 0, aggregated, offset, H264Constants.StartCode.startCodeLength);
                                                offset += H264Constants.StartCode.startCodeLength;
                                                // Masking with 0x60 keeps only the NRI bits, so the
                                                // forbidden bit is zero.
                                                aggregated[offset] = (byte) ((fuIndicator & 0x60) | newType);
                                                offset++;
                                                first = false;
                                            }
                                            System.arraycopy(frag, 2, aggregated, offset, frag.length - 2);
                                            offset += frag.length - 2;
                                        }
                                        this.fragments.clear();
                                        Log.d(TAG, String.format("Playing aggregated video frame 0x%X", new Object[]{Byte.valueOf(aggregated[4])}));
                                        queueFrame(new TimedFrame(timestamp, aggregated), videoPlayer2);
                                    }
                                    // Updated for every FU-A packet, including fragments that were
                                    // dropped.
                                    this.lastFragmentSeq = seqNumber;
                                } else if (packettype == H264Codec.TYPE_STAP_A) {
                                    // After the one-byte STAP-A header come repeated big-endian
                                    // 16-bit sizes, each followed by a NAL unit. A size larger
                                    // than the bytes left ends parsing, and zero sizes are
                                    // skipped.
                                    if (payload.length >= 3) {
                                        byteBuffer = ByteBuffer.wrap(payload);
                                        byteBuffer.position(1);
                                        while (byteBuffer.remaining() >= 2) {
                                            int naluLength = byteBuffer.getShort() & 0xFFFF;
                                            if (naluLength > byteBuffer.remaining()) {
                                                break;
                                            }
                                            if (naluLength > 0) {
                                                byte[] nalu = new byte[naluLength];
                                                byteBuffer.get(nalu);
                                                nalu = prependStartCode(nalu);
                                                Log.d(TAG, String.format("Process STAP-A video frame 0x%X", new Object[]{Byte.valueOf(nalu[4])}));
                                                // Each unit goes only to storeParameterSet, so any
                                                // non-SPS and non-PPS unit inside a STAP-A is not
                                                // played.
                                                storeParameterSet(nalu);
                                            }
                                        }
                                    }
                                } else {
                                    // A single NAL arriving during FU-A reassembly abandons the
                                    // fragments, and zeroing lastTimestamp makes the next packet
                                    // trigger a flush.
                                    if (this.fragments.size() != 0) {
                                        this.lastTimestamp = 0;
                                        this.fragments.clear();
                                    }
                                    payload = prependStartCode(payload);
                                    if (packettype == H264Codec.TYPE_PPS) {
                                        Log.d(TAG, String.format("Process PPS video frame 0x%X", new Object[]{Byte.valueOf(payload[4])}));
                                        storeParameterSet(payload);
                                    } else if (packettype == H264Codec.TYPE_SPS) {
                                        Log.d(TAG, String.format("Process SPS video frame 0x%X", new Object[]{Byte.valueOf(payload[4])}));
                                        storeParameterSet(payload);
                                    } else {
                                        Log.d(TAG, String.format("Playing single video frame 0x%X", new Object[]{Byte.valueOf(payload[4])}));
                                        queueFrame(new TimedFrame(timestamp, payload), videoPlayer2);
                                    }
                                }
                                // Flushes on the marker bit, on a packet of type 6, or after a
                                // STAP-A.
                                if (marker != 0 || packettype == 6 || packettype == H264Codec.TYPE_STAP_A) {
                                    playQueue(videoPlayer2);
                                }
                                this.lastSeqNumber = seqNumber;
                            } finally {
                                // Each polled packet is released once, whether processing succeeds
                                // or throws.
                                packet.release();
                            }
                        }
                        // Fades the surface once more than 3000 ms pass without a hand-off to the
                        // decoder.
                        if (SystemClock.elapsedRealtime() - this.lastRenderTime > 3000) {
                            VideoUtil.SurfaceFader.fadeOut(this.surfaceView);
                        }
                    }
                } catch (InterruptedException e) {
                    // Setting the interrupt flag again makes both loops stop.
                    interrupt();
                } catch (Exception e2) {
                    // Any other error ends this decoder, and the outer loop then builds a new one.
                    Log.e(TAG, "Error processing video stream", e2);
                } finally {
                    // The decoder is stopped on every exit from the inner loop.
                    videoPlayer2.stop();
                }
            } catch (Exception e3) {
                Log.e(TAG, "Error initializing VideoPlayer", e3);
            } finally {
                VideoUtil.SurfaceFader.fadeOut(this.surfaceView);
            }
        }
    }
}
