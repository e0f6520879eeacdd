/*
 * Shared video helpers. They show or hide a SurfaceView by posting an alpha change to it, round
 * sizes to 2048-byte blocks, compute raw frame sizes, and read max-br from a format string. They
 * also find the first encoder for a MIME type and filter its color formats down to the three
 * YUV420 layouts that PreviewProcessor can convert to.
 */
package com.dravovio.eva.client.video;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoUtil {
    /**
     * Only the first max-br value in the string is read.
     */
    private static final Pattern maxBitratePattern = Pattern.compile("max-br=(\\d+)");
    private static final Integer[] supportedFormats = new Integer[]{Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar), Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar), Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)};

    public static final class SurfaceFader {
        public static void fadeOut(SurfaceView surfaceView) {
            // An alpha change is posted only when it would change the value, and it is applied in
            // one step on the view's thread.
            if (surfaceView != null && surfaceView.getAlpha() > 0.0f) {
                animateAlpha(surfaceView, 0.0f);
            }
        }

        private static void animateAlpha(final SurfaceView surfaceView, final float alpha) {
            surfaceView.post(new Runnable() {
                @Override
                public final void run() {
                    surfaceView.setAlpha(alpha);
                }
            });
        }

        public static void fadeIn(SurfaceView surfaceView) {
            if (surfaceView != null && surfaceView.getAlpha() < 1.0f) {
                animateAlpha(surfaceView, 1.0f);
            }
        }
    }

    public static int alignToBlock(int x) {
        // Rounds up to a multiple of 2048: 1 gives 2048, 2048 stays 2048, and 2049 gives 4096.
        return (x + 2047) & -2048;
    }

    public static int frameSizeBytes(int colorFormat, int videoWidth, int videoHeight) {
        // Bits per pixel times pixel count, divided by 8; a 12-bit format at 640x480 gives 460800
        // bytes.
        return (ImageFormat.getBitsPerPixel(colorFormat) * (videoWidth * videoHeight)) / 8;
    }

    public static int parseMaxBitrate(String codecConfig) {
        // Null, empty, no match, or a number too large for int (such as max-br=99999999999) all
        // give 0.
        if (!TextUtils.isEmpty(codecConfig)) {
            Matcher m = maxBitratePattern.matcher(codecConfig);
            if (m.find()) {
                try {
                    return Integer.parseInt(m.group(1));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public static MediaCodecInfo findEncoder(String encoderMime) {
        // Returns the first encoder in MediaCodecList order that lists the MIME type, or null when
        // none does.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int u = 0; u < types.length; u++) {
                    if (types[u].equals(encoderMime)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps the encoder's listed order and any repeats it reports. An encoder with none of the
     * three layouts gives an empty list, not the fallback.
     */
    public static List<Integer> supportedColorFormats(String encoderMime) {
        try {
            MediaCodecInfo codecInfo = findEncoder(encoderMime);
            if (codecInfo != null) {
                List<Integer> result = new ArrayList();
                MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(encoderMime);
                int i = 0;
                while (i < caps.colorFormats.length) {
                    int format = caps.colorFormats[i];
                    // Planar YUV420 is skipped on Exynos encoders
                    if (format != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || !codecInfo.getName().startsWith("OMX.Exynos.")) {
                        int oldResultSize = result.size();
                        int k = 0;
                        while (k < supportedFormats.length) {
                            if (supportedFormats[k].intValue() == format) {
                                result.add(Integer.valueOf(format));
                                break;
                            }
                            k++;
                        }
                        if (result.size() == oldResultSize) {
                            Log.d("video.Util", String.format("Unsupported color format %d [%#x]", new Object[]{Integer.valueOf(format), Integer.valueOf(format)}));
                        }
                    }
                    i++;
                }
                return result;
            }
        } catch (Throwable ignored) {
        }
        // A missing encoder or any thrown error falls back to all three supported layouts.
        return Arrays.asList(supportedFormats);
    }
}
