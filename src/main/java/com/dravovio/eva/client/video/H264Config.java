/*
 * Base for H264 codec entries that passes fixed enable-key and default resource ids to CodecInfo,
 * and leaves encoder creation to subclasses.
 */
package com.dravovio.eva.client.video;

import com.dravovio.eva.client.CodecInfo;
import com.dravovio.eva.sipphone.R;

public abstract class H264Config extends CodecInfo {
    public abstract VideoEncoder createEncoder();

    protected H264Config(String name, int payloadType) {
        super(name, payloadType, R.string.h264_90000_enabled_key, R.bool.h264_90000_enabled_default_value);
    }
}
