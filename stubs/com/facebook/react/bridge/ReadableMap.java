/*
 * Stand-in for React Native (the host, not served here): a map JavaScript passed in.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
