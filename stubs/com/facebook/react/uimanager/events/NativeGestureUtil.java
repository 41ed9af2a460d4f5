/*
 * Stand-in for React Native (the host, not served here): tells JavaScript's touch handling that a native
 * view took over a gesture. Here there is no JavaScript touch handler to cancel, so the host
 * part has nothing to do.
 */
package com.facebook.react.uimanager.events;

import android.view.MotionEvent;
import android.view.View;

public final class NativeGestureUtil {
    private NativeGestureUtil() {}

    public static void notifyNativeGestureStarted(View view, MotionEvent event) {}

    public static void notifyNativeGestureEnded(View view, MotionEvent event) {}
}
