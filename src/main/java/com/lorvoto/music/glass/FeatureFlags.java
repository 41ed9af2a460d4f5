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
    private static volatile boolean renderEffectEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    private static volatile boolean refractionShaderEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    /**
     * Starts from the same API 33 check as refractionShaderEnabled but is stored and changed separately.
     */
    private static volatile boolean highlightShaderEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    private FeatureFlags() {
    }

    public boolean getHighlightShaderEnabled() {
        return highlightShaderEnabled;
    }

    public boolean getRenderEffectEnabled() {
        return renderEffectEnabled;
    }

    public boolean getRefractionShaderEnabled() {
        return refractionShaderEnabled;
    }

    public void setHighlightShaderEnabled(boolean value) {
        highlightShaderEnabled = value;
    }

    public void setRenderEffectEnabled(boolean value) {
        renderEffectEnabled = value;
    }

    public void setRefractionShaderEnabled(boolean value) {
        refractionShaderEnabled = value;
    }
}
