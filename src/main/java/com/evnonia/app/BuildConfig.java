package com.evnonia.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.evnonia.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.0-beta.2";
    public static final int VERSION_CODE = 10002;
}
