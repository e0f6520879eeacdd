package com.dravovio.eva.client;

public class CodecInfo {
    final String name;
    private final int enabledKeyId;
    private final int enabledDefaultId;
    protected int payloadType;

    protected String profile;
    protected final int clockRate;

    /**
     * The parameter order is name, clockRate, enabledKeyId, enabledDefaultId.
     */
    protected CodecInfo(String name, int clockRate, int enabledKeyId, int enabledDefaultId) {
        this.name = name;
        this.enabledDefaultId = enabledDefaultId;
        this.enabledKeyId = enabledKeyId;
        this.clockRate = clockRate;
    }

    /**
     * A zero enabledKeyId or enabledDefaultId means unsupported. Otherwise the stored preference
     * under that key decides.
     */
    public final boolean isSupported() {
        if (this.enabledKeyId != 0 && this.enabledDefaultId != 0) {
            Preferences preferences = Preferences.getInstance();
            return preferences.getBooleanOrDefault(this.enabledKeyId, this.enabledDefaultId);
        } else {
            return false;
        }
    }
}
