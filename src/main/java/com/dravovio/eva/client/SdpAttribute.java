package com.dravovio.eva.client;

/**
 * One SDP "a=" line, name and value (value null for a flag attribute). Built by sofiasipjni.
 */
public final class SdpAttribute {
    private final String name;
    private final String value;

    public SdpAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
