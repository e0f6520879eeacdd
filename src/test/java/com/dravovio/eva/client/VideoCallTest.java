package com.dravovio.eva.client;

import static com.dravovio.eva.client.video.VideoSendTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravovio.eva.client.video.H264FormatFactory;
import com.dravovio.eva.client.video.VideoSendTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J18: two video channels over RTP on 127.0.0.1, set up as a negotiated H264/90000 max-br=480 stream. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private final List<VideoChannel> channels = new ArrayList<>();
    private Thread receiver;

    @After
    public void tearDown() throws Exception {
        if (receiver != null) {
            receiver.interrupt();
            receiver.join();
        }
        for (VideoChannel channel : channels) {
            channel.destroy();
        }
    }

    /**
     * What MediaChannel.applyRemoteSdp does for both directions, up to onStart and onSendReady,
     * after the call screen has set the remote view.
     */
    private VideoChannel negotiated(int remotePort, SurfaceView display) {
        VideoChannel channel = new VideoChannel(Direction.SENDRECV);
        channels.add(channel);
        channel.setDisplay(display);
        RtpSession session = channel.getOrCreateSession();
        CodecInfo codec = H264FormatFactory.buildH264Format(480);
        RtpSession.applyPayloadType(codec);
        if (remotePort > 0) {
            session.setRemoteAddress(session.getHandle(), "127.0.0.1", remotePort);
        }
        session.setRecvPayloadType(session.getHandle(), 96);
        session.recvCodec = codec;
        channel.onStart();
        session.setSendPayloadType(session.getHandle(), 96);
        session.sendCodec = codec;
        channel.onSendReady();
        return channel;
    }

    @Test
    public void cameraVideoReachesTheFarEndsDecoder() throws Exception {
        videoReachesTheFarEndsDecoder(false);
    }

    @Test
    public void cameraVideoReachesTheFarEndsDecoderWhenItsSurfaceComesAfterTheAnswer() throws Exception {
        videoReachesTheFarEndsDecoder(true);
    }

    private void videoReachesTheFarEndsDecoder(boolean surfaceAfterAnswer) throws Exception {
        List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
        VideoSendTest.registerCodecsAndCamera(decoded);
        SurfaceView view = VideoSendTest.validSurfaceView();
        VideoChannel far = negotiated(0, surfaceAfterAnswer ? null : view);
        if (surfaceAfterAnswer) {
            // The call screen reopened during the call: its view's surface is created later.
            far.setDisplay(view);
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks()) {
                callback.surfaceCreated(view.getHolder());
            }
        }
        receive(far);

        VideoChannel near = negotiated(far.getLocalRtpPort(), null);
        near.encoder.setPreview(VideoSendTest.validSurfaceView());
        VideoSendTest.feedFrames(near.encoder, 4);
        waitFor(() -> decoded.size() >= 2);

        // Parameter sets first (from the STAP-A), then the IDR rebuilt from its FU-A fragments.
        ByteBuffer config = ByteBuffer.allocate(8 + VideoSendTest.SPS.length + VideoSendTest.PPS.length);
        config.put(VideoSendTest.START).put(VideoSendTest.SPS).put(VideoSendTest.START).put(VideoSendTest.PPS);
        assertArrayEquals(config.array(), decoded.get(0));
        assertArrayEquals(VideoSendTest.encoded(1), decoded.get(1));
    }

    /** The call's RTP loop. */
    private void receive(VideoChannel far) {
        receiver = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // oRTP reads its sockets once per media time, and the test's clock stands still.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                far.receivePackets();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        receiver.start();
    }

    /** Sends payload in one RTP packet of payload type 96. */
    private static void sendRtp(DatagramSocket from, int port, int seq, int ts, boolean marker, byte[] payload) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
        b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) seq).putInt(ts).putInt(0x1234);
        b.put(payload);
        from.send(new DatagramPacket(b.array(), b.position(), InetAddress.getByName("127.0.0.1"), port));
    }

    /**
     * After a frame the player fails on (here a key frame too big for the decoder's 4000-byte input
     * buffer) it rebuilds its decoder, and the new decoder gets the parameter sets again ahead of
     * the next key frame.
     */
    @Test
    public void decoderRebuiltAfterAFailedFrameGetsTheParameterSets() throws Exception {
        List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
        VideoSendTest.registerCodecsAndCamera(decoded);
        VideoChannel far = negotiated(0, VideoSendTest.validSurfaceView());
        receive(far);

        ByteBuffer stap = ByteBuffer.allocate(5 + VideoSendTest.SPS.length + VideoSendTest.PPS.length);
        stap.put((byte) 24).putShort((short) VideoSendTest.SPS.length).put(VideoSendTest.SPS)
                .putShort((short) VideoSendTest.PPS.length).put(VideoSendTest.PPS);
        byte[] idr = {0x65, 1, 2, 3, 4, 5, 6, 7};
        ByteBuffer config = ByteBuffer.allocate(8 + VideoSendTest.SPS.length + VideoSendTest.PPS.length);
        config.put(VideoSendTest.START).put(VideoSendTest.SPS).put(VideoSendTest.START).put(VideoSendTest.PPS);
        ByteBuffer unit = ByteBuffer.allocate(4 + idr.length);
        unit.put(VideoSendTest.START).put(idr);
        try (DatagramSocket near = new DatagramSocket()) {
            int port = far.getLocalRtpPort();
            sendRtp(near, port, 1, 3000, false, stap.array());
            sendRtp(near, port, 2, 3000, true, idr);
            waitFor(() -> decoded.size() >= 2);
            // A 5000-byte key frame in four FU-A fragments.
            byte[] big = new byte[5000];
            big[0] = 0x65;
            for (int i = 0; i < 4; i++) {
                int from = 1 + i * 1386;
                int length = Math.min(1386, big.length - from);
                ByteBuffer fu = ByteBuffer.allocate(2 + length);
                fu.put((byte) 0x7c).put((byte) ((i == 0 ? 0x80 : 0) | (i == 3 ? 0x40 : 0) | 5)).put(big, from, length);
                sendRtp(near, port, 3 + i, 6000, i == 3, fu.array());
            }
            sendRtp(near, port, 7, 9000, true, idr);
            waitFor(() -> decoded.size() >= 4);
        }
        assertArrayEquals(config.array(), decoded.get(2));
        assertArrayEquals(unit.array(), decoded.get(3));
    }

    /** An RTCP sender report from the far end with one report block about our stream. */
    private static byte[] senderReport(int ssrc, int fractionLost, int jitter) {
        ByteBuffer b = ByteBuffer.allocate(52);
        b.put((byte) 0x81).put((byte) 200).putShort((short) 12).putInt(0x5eed);
        b.putLong(0).putInt(0).putInt(0).putInt(0);
        b.putInt(ssrc).putInt(fractionLost << 24).putInt(0).putInt(jitter).putInt(0).putInt(0);
        return b.array();
    }

    private static int bitrateAfterReport(VideoChannel channel, DatagramSocket far, byte[] report) throws Exception {
        RtpSession session = channel.getOrCreateSession();
        far.send(new DatagramPacket(report, report.length, InetAddress.getByName("127.0.0.1"), session.getLocalRtcpPort()));
        RtpEvent[] event = {null};
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            channel.receivePackets();
            RtpEvent e = channel.eventQueue.poll();
            while (e != null && e.getEventType() != 4) {
                e = channel.eventQueue.poll();
            }
            event[0] = e;
            return e != null;
        });
        channel.sender.onRtpEvent(event[0]);
        return channel.encoder.bitrate;
    }

    @Test
    public void rtcpLossLowersTheBitrateAndCleanReportsRaiseIt() throws Exception {
        TestSupport.resetStatics();
        TestSupport.addH264Encoder();
        try (DatagramSocket far = new DatagramSocket()) {
            VideoChannel channel = negotiated(far.getLocalPort(), null);
            RtpSession session = channel.getOrCreateSession();
            int ssrc = session.getSsrc(session.getHandle());
            assertEquals(480, channel.encoder.bitrate);
            // 25% loss (64/256) with 10 ms jitter (900 at 90 kHz) cuts 25%.
            assertEquals(360, bitrateAfterReport(channel, far, senderReport(ssrc, 64, 900)));
            // A report about another stream is ignored.
            assertEquals(360, bitrateAfterReport(channel, far, senderReport(ssrc + 1, 200, 9000)));
            // Clean reports: the first ends the decrease, ten more probe, then +5%.
            int bitrate = 0;
            for (int i = 0; i < 11; i++) {
                bitrate = bitrateAfterReport(channel, far, senderReport(ssrc, 0, 0));
                assertEquals(i < 10 ? 360 : 378, bitrate);
            }
        }
    }

    /** A clean report whose LSR and DLSR make oRTP take a round-trip time of rtt seconds. */
    private static byte[] senderReport(int ssrc, double rtt) {
        byte[] report = senderReport(ssrc, 0, 0);
        long ms = System.currentTimeMillis();
        long ntp = (((ms / 1000 + 2208988800L) & 0xffff) << 16) | ((ms % 1000) * 65536 / 1000);
        ByteBuffer.wrap(report).putInt(44, (int) (ntp - (long) (rtt * 65536) - 1)).putInt(48, 1);
        return report;
    }

    @Test
    public void cleanReportsAfterACongestionThatDoesNotEaseRaiseTheBitrateAgain() throws Exception {
        TestSupport.resetStatics();
        TestSupport.addH264Encoder();
        try (DatagramSocket far = new DatagramSocket()) {
            VideoChannel channel = negotiated(far.getLocalPort(), null);
            RtpSession session = channel.getOrCreateSession();
            int ssrc = session.getSsrc(session.getHandle());
            // The far end's RTP comes first: oRTP takes round-trip times only from its known sender.
            byte[] rtp = ByteBuffer.allocate(13).put((byte) 0x80).put((byte) 96).putShort((short) 1).putInt(0).putInt(0x5eed).array();
            far.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("127.0.0.1"), channel.getLocalRtpPort()));
            waitFor(() -> {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                channel.receivePackets();
                return session.getStatistics().getPacketRecv() > 0;
            });
            assertEquals(480, bitrateAfterReport(channel, far, senderReport(ssrc, 0.05)));
            // The round-trip time grows from 0.05 s to 0.6 s: congestion cuts 20%.
            assertEquals(384, bitrateAfterReport(channel, far, senderReport(ssrc, 0.6)));
            // It does not ease (0.9 s), with no loss; then clean reports: the first ends the decrease,
            // the tenth after it adds 5%.
            assertEquals(384, bitrateAfterReport(channel, far, senderReport(ssrc, 0.9)));
            int bitrate = 0;
            for (int i = 0; i < 11; i++) {
                bitrate = bitrateAfterReport(channel, far, senderReport(ssrc, 0, 0));
                assertEquals(i < 10 ? 384 : 403, bitrate);
            }
        }
    }
}
