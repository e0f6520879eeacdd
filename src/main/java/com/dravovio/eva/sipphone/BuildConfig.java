package com.dravovio.eva.sipphone;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
