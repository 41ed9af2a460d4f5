/*
 * Hands React Native one native module, QrScanModule built on the app context, and no view
 * managers.
 */
package com.lorvoto.music.qr;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers QrScanModule ("LXQrScan") and adds no view managers.
 */
public class QrScanPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit NativeModule type argument makes the fixed-size list a List<NativeModule>
        // rather than a List<QrScanModule>.
        return Arrays.<NativeModule>asList(new QrScanModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
