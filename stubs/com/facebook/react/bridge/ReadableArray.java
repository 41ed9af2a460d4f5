/*
 * Stand-in for React Native (the host, not served here): an array JavaScript passed in.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    ArrayList<Object> toArrayList();
}
