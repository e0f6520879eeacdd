package com.dravovio.eva.client;

public class CodecInfo {
    final String name;
    private final int width;
    private final int height;
    protected int payloadType;

    protected String profile;
    protected final int clockRate;

    /**
     * The parameter order is name, clockRate, width, height.
     */
    protected CodecInfo(String name, int clockRate, int width, int height) {
        this.name = name;
        this.height = height;
        this.width = width;
        this.clockRate = clockRate;
    }

    /**
     * A zero width or height means unsupported. Otherwise the stored preference for that size
     * decides.
     */
    public final boolean isSupported() {
        if (this.width != 0 && this.height != 0) {
            Preferences preferences = Preferences.getInstance();
            return preferences.getBooleanOrDefault(this.width, this.height);
        } else {
            return false;
        }
    }
}
