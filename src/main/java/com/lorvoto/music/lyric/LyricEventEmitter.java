/*
 * Sends named events with a map payload to JavaScript through React Native's RCTDeviceEventEmitter
 * module. LyricController uses it for "lyric-line-play".
 */
package com.lorvoto.music.lyric;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class LyricEventEmitter {
    private final ReactApplicationContext reactContext;

    final String setPositionEvent = "set-position";
    final String setLockEvent = "set-lock";
    final String lyricLinePlayEvent = "lyric-line-play";

    LyricEventEmitter(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * Looks up the JS module on every call instead of keeping it.
     */
    public void emit(String event, WritableMap data) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, data);
    }
}
