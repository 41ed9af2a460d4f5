/*
 * Stand-in for React Native (the host, not served here): makes the maps and arrays that cross to JavaScript.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** Strings, numbers, booleans and nulls, as JavaScript would get them. */
    public static WritableArray makeNativeArray(List<?> values) {
        WritableArray array = createArray();
        if (values == null) return array;
        for (Object value : values) {
            if (value == null) array.pushNull();
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else array.pushString(value.toString());
        }
        return array;
    }

    /** A map's strings, numbers and booleans as a Bundle; numbers become doubles. */
    public static Bundle toBundle(ReadableMap map) {
        Bundle bundle = new Bundle();
        if (map == null) return bundle;
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            Object value = entry.getValue();
            if (value == null) bundle.putString(entry.getKey(), null);
            else if (value instanceof Boolean) bundle.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Number) bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            else bundle.putString(entry.getKey(), value.toString());
        }
        return bundle;
    }
}
