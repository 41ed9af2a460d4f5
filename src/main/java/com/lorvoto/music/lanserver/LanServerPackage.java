/*
 * Hands React Native one LanServerModule built on the given context, and no view managers.
 */
package com.lorvoto.music.lanserver;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers LanServerModule ("LanServer") and adds no view managers.
 */
public class LanServerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the context passed in.
        return Arrays.<NativeModule>asList(new LanServerModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
