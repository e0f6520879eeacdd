/*
 * Reports video support only on Jelly Bean (API 16) or newer and when
 * H264Codec.hasNonAllwinnerEncoder() returns true.
 */
package com.dravovio.eva.client;

import android.os.Build;

import com.dravovio.eva.client.video.H264Codec;

public final class Capabilities {

    private Capabilities() {
    }

    public static boolean isVideoSupported() {

        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && H264Codec.hasNonAllwinnerEncoder();
    }
}
