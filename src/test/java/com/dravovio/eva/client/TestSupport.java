package com.dravovio.eva.client;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;

/** Clears the app's process-wide caches, which outlive one test in Robolectric's shared class loader. */
public final class TestSupport {
    private TestSupport() {}

    public static void resetStatics() {
        setStatic(Preferences.class, "instance", null);
        setStatic(com.dravovio.eva.client.video.H264Codec.class, "sSupported", null);
    }

    /** Registers an H.264 encoder (NV12 input) whose output is its input, as a device would list one. */
    public static void addH264Encoder() {
        addH264Encoder((in, out) -> out.put(in), MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }

    /** Registers an H.264 encoder with these color formats that encodes each frame with codec. */
    public static void addH264Encoder(ShadowMediaCodec.CodecConfig.Codec codec, int... colorFormats) {
        listH264Encoder(colorFormats);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 640 * 480 * 3 / 2, codec));
    }

    /** Lists an H.264 encoder with these color formats; it can't be opened until a codec is added. */
    public static void listH264Encoder(int... colorFormats) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
