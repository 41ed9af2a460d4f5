/*
 * Stand-in for React Native (the host, not served here): a module JavaScript reaches by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
