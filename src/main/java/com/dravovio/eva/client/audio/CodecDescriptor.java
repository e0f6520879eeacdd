/*
 * Base for codec descriptors: it passes name, clock rate and preference resource ids to CodecInfo
 * and requires each subclass to build a matching Codec.
 */
package com.dravovio.eva.client.audio;

public abstract class CodecDescriptor extends com.dravovio.eva.client.CodecInfo {

    public abstract Codec createCodec();

    protected CodecDescriptor(String encodingName, int clockRate, int resourceIdForEnabled, int resourceIdForDefaultValue) {
        super(encodingName, clockRate, resourceIdForEnabled, resourceIdForDefaultValue);
    }
}
