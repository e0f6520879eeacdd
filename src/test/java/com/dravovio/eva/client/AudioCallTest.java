/*
 * Runs a two-way call between two AudioStream objects over loopback RTP and checks the audio each
 * side plays. The shadows stand in for the native SDP readers: every native handle is a position
 * in the static objects list, and the shadows parse lines out of the SDP text stored there.
 * ShadowTrack records every sample written to each AudioTrack, and the tone check counts zero
 * crossings in those samples. call() sets the codec preference, the microphone source and the
 * offer/answer exchange, then starts a receive loop thread. tearDown stops that thread before it
 * destroys the streams.
 */
package com.dravovio.eva.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.dravovio.eva.client.audio.Codec;
import com.dravovio.eva.client.audio.PcmaCodec;
import com.dravovio.eva.client.audio.PcmuCodec;
import com.dravovio.eva.client.audio.SpeexCodec;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two AudioStreams on 127.0.0.1 negotiate through each other's buildSdp() text, as SipCall hands
 * them over. The SDP natives (sofiasipjni, not this area) are read from that text by the shadows
 * below; RTP, codecs and Android audio are the real code over Robolectric's AudioRecord/AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioCallTest.ShadowOp.class, AudioCallTest.ShadowSession.class, AudioCallTest.ShadowMedia.class,
        AudioCallTest.ShadowRtpMap.class, AudioCallTest.ShadowTrack.class},
        instrumentedPackages = {"com.dravovio.eva.client.Sdp", "com.dravovio.eva.client.SipOperation"})
public class AudioCallTest {
    // Handle table: handle h is objects[h - 1], so handle 0 never names an object and getNext can
    // return it to mean "no more".
    static final List<Object> objects = new ArrayList<>();
    /** Samples played per AudioTrack. */
    static final Map<Object, List<Short>> played = new ConcurrentHashMap<>();

    // Synchronized with get, so the list and the returned size stay consistent when shadows run on
    // several threads.
    static synchronized long put(Object o) {
        objects.add(o);
        return objects.size();
    }

    static synchronized Object get(long h) {
        return objects.get((int) h - 1);
    }

    // Returns the rest of the first CRLF line that starts with the prefix, or null. For example,
    // "m=audio 4000 RTP/AVP 0 8" with prefix "m=audio " gives "4000 RTP/AVP 0 8".
    static String line(String sdp, String prefix) {
        for (String l : sdp.split("\r\n")) {
            if (l.startsWith(prefix)) return l.substring(prefix.length());
        }
        return null;
    }

    /** An rtpmap handle is {sdp, index of the payload type on the m= line}. */
    static String[] rtpmap(long h) {
        Object[] r = (Object[]) get(h);
        // The m= tokens are port, protocol, then the payload types, so payload index i sits at
        // token 2 + i.
        String[] m = line((String) r[0], "m=audio ").split(" ");
        String pt = m[2 + (Integer) r[1]];
        // The rtpmap value is split on "/": "PCMU/8000" gives the name PCMU and the rate 8000.
        String[] map = line((String) r[0], "a=rtpmap:" + pt + " ").split("/");
        // Element 4 is the m= token count minus three, the bound getNext checks against. For
        // example, "4000 RTP/AVP 0 8 101" has 5 tokens, giving a bound of 2, so indices 0 and 1
        // are walked.
        return new String[] {pt, map[0], map[1], line((String) r[0], "a=fmtp:" + pt + " "), "" + (m.length - 3)};
    }

    @Implements(SipOperation.class)
    public static class ShadowOp {
        /**
         * An operation handle holds {local SDP, remote SDP}; every call stores that text under a
         * fresh handle.
         */
        @Implementation protected long getLocalSdpSession(long h) { return put(((String[]) get(h))[0]); }
        @Implementation protected long getRemoteSdpSession(long h) { return put(((String[]) get(h))[1]); }
    }

    @Implements(SdpSession.class)
    public static class ShadowSession {
        /**
         * The session handle is reused as the audio media handle, since each stored text describes
         * one audio stream.
         */
        @Implementation protected long getAudio(long h) { return h; }
    }

    @Implements(SdpMedia.class)
    public static class ShadowMedia {
        @Implementation protected String getAddress(long h) { return line((String) get(h), "c=IN IP4 "); }
        @Implementation protected int getPort(long h) { return Integer.parseInt(line((String) get(h), "m=audio ").split(" ")[0]); }
        /**
         * A new rtpmap cursor starts at payload index 0 of this media's text.
         */
        @Implementation protected long getRtpMap(long h) { return put(new Object[] {get(h), 0}); }
        @Implementation protected SdpAttribute[] getAttributes(long h) {
            List<SdpAttribute> attributes = new ArrayList<>();
            for (String l : ((String) get(h)).split("\r\n")) {
                int colon = l.indexOf(':');
                // For each a= line, the name runs up to the first colon and the value follows it;
                // a flag line with no colon gets a null value.
                if (l.startsWith("a=")) attributes.add(new SdpAttribute(l.substring(2, colon < 0 ? l.length() : colon), colon < 0 ? null : l.substring(colon + 1)));
            }
            return attributes.toArray(new SdpAttribute[0]);
        }
        @Implementation protected int getMode(long h) {
            String sdp = (String) get(h);
            // Checked in this order: inactive gives 0, recvonly 1, sendonly 2, and anything else
            // 3.
            return sdp.contains("a=inactive") ? 0 : sdp.contains("a=recvonly") ? 1 : sdp.contains("a=sendonly") ? 2 : 3;
        }
    }

    @Implements(SdpRtpMap.class)
    public static class ShadowRtpMap {
        @Implementation protected String getCodecName(long h) { return rtpmap(h)[1]; }
        @Implementation protected int getSampleRate(long h) { return Integer.parseInt(rtpmap(h)[2]); }
        @Implementation protected int getPayloadType(long h) { return Integer.parseInt(rtpmap(h)[0]); }
        @Implementation protected String getFmtp(long h) { return rtpmap(h)[3]; }
        @Implementation protected long getNext(long h) {
            Object[] r = (Object[]) get(h);
            int next = (Integer) r[1] + 1;
            // Advancing returns a new handle for the next index, or 0 once the bound from rtpmap
            // is reached.
            return next < Integer.parseInt(rtpmap(h)[4]) ? put(new Object[] {r[0], next}) : 0;
        }
    }

    @Implements(AudioTrack.class)
    public static class ShadowTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            List<Short> out = played.computeIfAbsent(this, t -> new ArrayList<>());
            synchronized (out) {
                for (int i = 0; i < size; i++) out.add(data[offset + i]);
            }
            return size;
        }
    }

    private AudioStream a, b;
    private Thread loop;

    @After
    public void tearDown() throws InterruptedException {
        // The loop calls receivePackets on both streams, so it must stop and be joined before the
        // streams are destroyed.
        if (loop != null) {
            loop.interrupt();
            loop.join();
        }
        if (a != null) a.destroy();
        if (b != null) b.destroy();
        ShadowAudioRecord.clearSource();
        played.clear();
        TestSupport.resetStatics();
    }

    /** Enables only the given codec key and starts a call A -> B; returns A's send codec name. */
    private String call(String codecKey) throws Exception {
        // Every codec key is written, so only the requested codec is enabled and negotiation must
        // pick it.
        for (String key : new String[] {"pcmu_8000_enabled", "pcma_8000_enabled", "ilbc_8000_enabled",
                "speex_8000_enabled", "speex_16000_enabled", "speex_32000_enabled"}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean(key, key.equals(codecKey)).commit();
        }
        // 1 kHz tone at 8 kHz, paced at real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Steps of pi/4 give 8 samples per period, which at 8000 Hz is 1 kHz. Sleeping
                // size/8 ms paces the source at real time: 160 samples take 20 ms.
                for (int i = 0; i < size; i++) buf[off + i] = (short) (8000 * Math.sin(Math.PI / 4 * (i % 8)));
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        a = new AudioStream(Direction.SENDRECV);
        b = new AudioStream(Direction.SENDRECV);
        // The c= line is prepended because ShadowMedia reads the connection address from the same
        // text.
        String offer = "c=IN IP4 127.0.0.1\r\n" + a.buildSdp();
        String answer = "c=IN IP4 127.0.0.1\r\n" + b.buildSdp();
        // Each side's operation holds its own SDP as local and the peer's as remote, so B gets
        // {answer, offer} and A the reverse.
        b.applyRemoteSdp(new SipOperation(put(new String[] {answer, offer})));
        a.applyRemoteSdp(new SipOperation(put(new String[] {offer, answer})));
        // The media loop SipCall runs: receive on both streams every 10 ms of media time.
        loop = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                a.receivePackets();
                b.receivePackets();
                // Advances the shadow clock by the same 10 ms on each pass, keeping media time in
                // step with the loop.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        loop.start();
        return a.getMediaName();
    }

    /** Zero crossings per 8 samples of the played audio after its first 800 samples: 2 for the 1 kHz tone. */
    private static double crossingsPer8(List<Short> samples) {
        List<Short> s;
        synchronized (samples) {
            // Copied under the list's lock, since playback keeps appending; with 800 or fewer
            // samples the copy is empty and the result is 0.
            s = new ArrayList<>(samples.subList(Math.min(800, samples.size()), samples.size()));
        }
        int crossings = 0;
        for (int i = 1; i < s.size(); i++) {
            if ((s.get(i - 1) < 0) != (s.get(i) < 0)) crossings++;
        }
        return s.isEmpty() ? 0 : crossings * 8.0 / s.size();
    }

    /** Waits (threads start slowly under Robolectric) until both tracks played 0.5 s of audio past the first 0.1 s. */
    private void assertToneBothWays() throws InterruptedException {
        // Waits up to 300 passes of 100 ms, about 30 s. The bound 4800 is 800 skipped samples plus
        // 4000, i.e. 0.5 s at 8 kHz.
        for (int i = 0; i < 300 && !(played.size() == 2 && played.values().stream().allMatch(p -> p.size() > 4800)); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, played.size());
        for (List<Short> samples : played.values()) {
            assertTrue("played " + samples.size(), samples.size() > 4800);
            // A 0.3 tolerance around 2.0 allows for codec distortion near the zero line.
            assertEquals(2.0, crossingsPer8(samples), 0.3);
        }
    }

    @Test
    public void pcmuCallCarriesToneBothWaysWithDtmfStatsAndHold() throws Exception {
        assertEquals("PCMU/8000", call("pcmu_8000_enabled"));
        assertToneBothWays();

        // RFC 2833 digit: replaces the next frame and reaches B as a telephone event.
        a.getOrCreateSession().pendingDtmf.offer('5');
        int digit = -1;
        for (int i = 0; i < 50 && digit < 0; i++) {
            Thread.sleep(20);
            // Drains B's event queue, freeing each event's native handle, and keeps the data of
            // any event of type 3.
            for (RtpEvent ev; (ev = b.eventQueue.poll()) != null; ev.destroy(ev.handle)) {
                if (ev.getEventType() == 3) digit = ev.getData();
            }
        }
        assertEquals(5, digit);

        RtpSessionStats stats = b.getStats();
        // More than 20 packets, checked on both sides, shows media flowed in each direction before
        // the hold.
        assertTrue(stats.getPacketRecv() > 20);
        assertTrue(a.getStats().getPacketSent() > 20);

        // Hold: A stops sending.
        a.pause();
        // After pause, the sent counter must not move over 200 ms.
        long sent = a.getStats().getPacketSent();
        Thread.sleep(200);
        assertEquals(sent, a.getStats().getPacketSent());
    }

    @Test
    public void speexCallCarriesToneBothWays() throws Exception {
        assertEquals("speex/8000", call("speex_8000_enabled"));
        assertToneBothWays();
    }

    @Test
    public void ilbcCallCarriesToneBothWays() throws Exception {
        assertEquals("iLBC/8000", call("ilbc_8000_enabled"));
        assertToneBothWays();
    }

    /** G.711 (both laws) round trips within its quantisation error; Speex codes 20 ms frames in each band. */
    @Test
    public void codecsRoundTrip() {
        short[] pcm = new short[160], out = new short[640];
        byte[] enc = new byte[1280];
        for (Codec codec : new Codec[] {new PcmuCodec(), new PcmaCodec()}) {
            // Blocks of 160 consecutive values sweep the whole 16-bit range. The bound |pcm|/16 +
            // 16 scales with the sample: 16000 may be off by up to 1016.
            for (int x = -32768; x < 32768; x += 160) {
                for (int i = 0; i < 160; i++) pcm[i] = (short) (x + i);
                assertEquals(160, codec.encode(pcm, 160, enc, 160));
                assertEquals(160, codec.decode(enc, 160, out, 160));
                for (int i = 0; i < 160; i++) {
                    assertTrue(x + i + " -> " + out[i], Math.abs(out[i] - pcm[i]) <= Math.abs(pcm[i]) / 16 + 16);
                }
            }
        }
        for (int rate : new int[] {8000, 16000, 32000}) {
            SpeexCodec codec = new SpeexCodec(rate);
            short[] frame = new short[codec.getFrameSize()];
            // A 20 ms frame is rate/50 samples: 160, 320 and 640. The 640-sample out buffer fits
            // the largest.
            assertEquals(rate / 50, frame.length);
            for (int i = 0; i < frame.length; i++) frame[i] = (short) (8000 * Math.sin(i * 0.3));
            int n = codec.encode(frame, frame.length, enc, enc.length);
            assertTrue(n > 0);
            // Decoding the n coded bytes must give back one full frame.
            assertEquals(frame.length, codec.decode(enc, n, out, out.length));
            codec.close();
        }
    }

    /** RFC 3605: an a=rtcp line that carries its own address moves RTCP to that address. */
    @Test
    public void rtcpAttributeWithAnAddressGivesThatAddress() {
        // The media text holds m=, c= and a=rtcp lines, and getRtcpAddress reads them through the
        // ShadowMedia attribute parsing.
        SdpMedia media = new SdpMedia(put("m=audio 49170 RTP/AVP 0\r\nc=IN IP4 127.0.0.1\r\na=rtcp:53020 IN IP4 127.0.0.2\r\n"));
        assertEquals(new InetSocketAddress("127.0.0.2", 53020), media.getRtcpAddress());
    }
}
