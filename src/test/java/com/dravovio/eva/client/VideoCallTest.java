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
        session.lastSendCodec = codec;
        channel.onStart();
        session.setSendPayloadType(session.getHandle(), 96);
        session.lastRecvCodec = codec;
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
        // The call's RTP loop.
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
        return channel.encoder.width;
    }

    @Test
    public void rtcpLossLowersTheBitrateAndCleanReportsRaiseIt() throws Exception {
        TestSupport.resetStatics();
        TestSupport.addH264Encoder();
        try (DatagramSocket far = new DatagramSocket()) {
            VideoChannel channel = negotiated(far.getLocalPort(), null);
            RtpSession session = channel.getOrCreateSession();
            int ssrc = session.getSsrc(session.getHandle());
            assertEquals(480, channel.encoder.width);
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
}
