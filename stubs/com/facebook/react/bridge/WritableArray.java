/*
 * Stand-in for React Native (the host, not served here): an array handed to JavaScript.
 */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushNull();

    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushString(String value);

    void pushMap(ReadableMap value);
}
