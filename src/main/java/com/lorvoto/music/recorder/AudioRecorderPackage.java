/*
 * Hands React Native an AudioRecorderModule as this package's only native module and supplies no
 * view managers, so the recorder is reachable from JavaScript as a module alone.
 */
package com.lorvoto.music.recorder;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 录音原生模块的 ReactPackage。
 */
public class AudioRecorderPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new AudioRecorderModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        // No custom views are needed, so an empty list is returned.
        return Collections.emptyList();
    }
}
