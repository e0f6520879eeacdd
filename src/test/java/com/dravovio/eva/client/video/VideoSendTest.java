package com.dravovio.eva.client.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravovio.eva.client.FrameSink;
import com.dravovio.eva.client.Preferences;
import com.dravovio.eva.client.TestSupport;
import com.dravovio.eva.sipphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J18 send path: camera frames, YUV conversion, H.264 encoder, RTP payloads (STAP-A, FU-A). */
@RunWith(RobolectricTestRunner.class)
public class VideoSendTest {
    public static final byte[] START = {0, 0, 0, 1};
    public static final byte[] SPS = {0x67, 0x42, 0, 0x1e, 1, 2, 3, 4, 5, 6};
    public static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /** The encoder's output for its n-th input: SPS+PPS, then a 3000-byte IDR, then a small slice. */
    public static byte[] encoded(int n) {
        ByteBuffer b = ByteBuffer.allocate(4000);
        if (n == 0) {
            b.put(START).put(SPS).put(START).put(PPS);
        } else {
            byte[] nal = new byte[n == 1 ? 3000 : 500];
            Arrays.fill(nal, (byte) n);
            nal[0] = (byte) (n == 1 ? 0x65 : 0x41);
            b.put(START).put(nal);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    static final class Packet {
        final byte[] payload;
        final long ts;

        Packet(byte[] array, int offset, int length, long ts) {
            this.payload = Arrays.copyOfRange(array, offset, offset + length);
            this.ts = ts;
        }
    }

    /**
     * An H.264 encoder (NV12 input) giving encoded(n) for its n-th frame, a decoder keeping its
     * input units in decoded, the stored colour format, and one front camera.
     */
    public static void registerCodecsAndCamera(List<byte[]> decoded) {
        TestSupport.resetStatics();
        TestSupport.addH264Encoder();
        int[] inputs = {0};
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 4000,
                (in, out) -> out.put(encoded(inputs[0]++))));
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4000, 16, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
        }));
        Preferences.getInstance().edit().putString(R.string.h264_90000_color_format_key, "21").commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** Feeds blank NV21 preview frames once the recorder's camera has its buffers. */
    public static ShadowCamera feedFrames(VideoRecorder recorder, int count) throws Exception {
        waitFor(() -> recorder.cameraPreview.camera != null);
        ShadowCamera camera = shadowOf(recorder.cameraPreview.camera);
        // 15 fps gives 16 callback buffers.
        waitFor(() -> camera.getAddedCallbackBuffers().size() == 16);
        for (int i = 0; i < count; i++) {
            camera.invokePreviewCallback(new byte[recorder.cameraPreview.frameSize]);
            Thread.sleep(50);
        }
        return camera;
    }

    /** A recorder as VideoChannel.onSendReady sets it up for the SMALL preset. */
    private static VideoRecorder lowRecorder(FrameSink sink) {
        VideoRecorder recorder = new VideoRecorder(sink);
        recorder.bitrate = Preset.LOW.bitrate;
        recorder.setFrameRate(Preset.LOW.framerate);
        recorder.setPreviewHeight(Preset.LOW.height);
        recorder.setPreviewWidth(Preset.LOW.width);
        recorder.encoder = new H264Codec().createEncoder();
        recorder.setPreview(validSurfaceView());
        return recorder;
    }

    @Test
    public void cameraFramesBecomeH264RtpPayloads() throws Exception {
        registerCodecsAndCamera(new ArrayList<>());
        List<Packet> packets = new ArrayList<>();
        FrameSink sink = new FrameSink() {
            @Override public void writeFrame(byte[] data, int size, long timestamp) {}
            @Override public void write(byte[] array, int offset, int length, long timestamp) {
                synchronized (packets) {
                    packets.add(new Packet(array, offset, length, timestamp));
                }
            }
            @Override public void flush() {}
        };
        VideoRecorder recorder = lowRecorder(sink);
        recorder.enable();
        ShadowCamera camera = feedFrames(recorder, 3);
        // The smallest 16-aligned camera size, as none fits 240x160.
        assertEquals(320, recorder.cameraPreview.previewWidth);
        waitFor(() -> { synchronized (packets) { return packets.size() >= 5; } });
        recorder.disable();

        // STAP-A with SPS and PPS before the IDR, at the IDR's timestamp (90000 / 15 fps).
        Packet stap = packets.get(0);
        ByteBuffer expected = ByteBuffer.allocate(1 + 2 + SPS.length + 2 + PPS.length);
        expected.put((byte) 24).putShort((short) SPS.length).put(SPS).putShort((short) PPS.length).put(PPS);
        assertArrayEquals(expected.array(), stap.payload);
        assertEquals(6000, stap.ts);
        // The 3000-byte IDR in three FU-A fragments: start bit, middle, end bit.
        int[] sizes = {1388, 1388, 229};
        int[] headers = {0x85, 0x05, 0x45};
        for (int i = 0; i < 3; i++) {
            Packet fu = packets.get(1 + i);
            assertEquals(0x60 | 28, fu.payload[0] & 0xff);
            assertEquals(headers[i], fu.payload[1] & 0xff);
            assertEquals(sizes[i], fu.payload.length);
            assertEquals(6000, fu.ts);
        }
        // A slice under 1388 bytes goes whole, one frame later.
        assertArrayEquals(Arrays.copyOfRange(encoded(2), 4, 504), packets.get(4).payload);
        assertEquals(12000, packets.get(4).ts);
        assertTrue(camera.isReleased());
    }

    /**
     * The back camera, mounted at 90 degrees, gives upright frames with the display turned to 90
     * and frames upside down at 270; with no back camera, start fails with an IOException.
     */
    @Test
    public void backCameraFramesAreTurnedByTheDisplayRotation() throws Exception {
        registerCodecsAndCamera(new ArrayList<>());
        CameraPreview preview = new CameraPreview();
        preview.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        preview.setDisplay(validSurfaceView());
        assertThrows(IOException.class, preview::start);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(1, back);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        preview.start();
        assertEquals(Turn.NONE, preview.getTurn());
        preview.stop();
        display.setRotation(Surface.ROTATION_270);
        preview.start();
        assertEquals(Turn.OVER, preview.getTurn());
        preview.stop();

        // The send path's camera, switched to the back one.
        VideoRecorder recorder = lowRecorder(new FrameSink() {
            @Override public void writeFrame(byte[] data, int size, long timestamp) {}
            @Override public void write(byte[] array, int offset, int length, long timestamp) {}
            @Override public void flush() {}
        });
        recorder.enable();
        recorder.switchCamera();
        assertEquals(Turn.OVER, recorder.cameraPreview.getOrientation());
        recorder.disable();
    }

    /** The player renders every decoded frame, the last one too, without waiting for more input. */
    @Test
    public void playerRendersEveryDecodedFrame() throws Exception {
        List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
        registerCodecsAndCamera(decoded);
        VideoPlayer2 player = new VideoPlayer2();
        player.surfaceView = validSurfaceView();
        player.start();
        try {
            ByteBuffer config = ByteBuffer.allocate(8 + SPS.length + PPS.length);
            config.put(START).put(SPS).put(START).put(PPS);
            player.onEncodedFrame(6000, config.array());
            player.onEncodedFrame(6000, encoded(1));
            player.onEncodedFrame(12000, encoded(2));
            waitFor(() -> decoded.size() == 3);
            Thread.sleep(200);
            assertEquals(MediaCodec.INFO_TRY_AGAIN_LATER, player.decoder.dequeueOutputBuffer(new MediaCodec.BufferInfo(), 0));
        } finally {
            player.stop();
        }
    }

    /** A SurfaceView whose holder has a valid Surface, as a laid-out view has. */
    public static SurfaceView validSurfaceView() {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        return new SurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    public static void waitFor(Condition condition) throws Exception {
        boolean met = condition.met();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(20);
            met = condition.met();
        }
        assertTrue("timed out", met);
    }
}
