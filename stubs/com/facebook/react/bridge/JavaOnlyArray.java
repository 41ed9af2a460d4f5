/*
 * Stand-in for React Native (the host, not served here): an array that holds its values in Java.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only pushes and toArrayList; React Native's class also has size, typed getters by index,
 * pushInt and pushArray.
 */
public final class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    static Object unwrap(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) list.add(unwrap(value));
        return list;
    }

    @Override public void pushNull() { values.add(null); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }

    @Override
    public String toString() {
        return values.toString();
    }
}
