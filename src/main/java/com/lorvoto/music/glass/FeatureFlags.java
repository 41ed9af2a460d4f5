/*
 * Holds process-wide capability switches that start from the running API level and can be replaced
 * through the setters. The accessors are instance methods but read and write static fields, so
 * every caller reaching them through INSTANCE sees the same values.
 */
package com.lorvoto.music.glass;

import android.os.Build;

/**
 * @description API-level capability flags that can be overridden at runtime.
 */
public final class FeatureFlags {
    public static final FeatureFlags INSTANCE = new FeatureFlags();
    /**
     * volatile makes a setter's write visible to reads on other threads without locking.
     */
    private static volatile boolean supportsApi31 = Build.VERSION.SDK_INT >= 31;
    private static volatile boolean supportsApi33 = Build.VERSION.SDK_INT >= 33;
    /**
     * Starts from the same API 33 check as supportsApi33 but is stored and changed separately.
     */
    private static volatile boolean skipDrawFlag = Build.VERSION.SDK_INT >= 33;

    private FeatureFlags() {
    }

    public boolean getSkipDrawFlag() {
        return skipDrawFlag;
    }

    public boolean getSupportsApi31() {
        return supportsApi31;
    }

    public boolean getSupportsApi33() {
        return supportsApi33;
    }

    public void setSkipDrawFlag(boolean value) {
        skipDrawFlag = value;
    }

    public void setSupportsApi31(boolean value) {
        supportsApi31 = value;
    }

    public void setSupportsApi33(boolean value) {
        supportsApi33 = value;
    }
}
