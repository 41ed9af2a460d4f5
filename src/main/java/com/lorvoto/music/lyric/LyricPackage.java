/*
 * Registers LyricModule as the only native module of this package and adds no view managers.
 */
package com.lorvoto.music.lyric;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LyricPackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext context) {
        return Arrays.asList(new NativeModule[]{new LyricModule(context)});
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        // Collections.EMPTY_LIST is shared and immutable, so callers cannot add managers to it.
        return Collections.EMPTY_LIST;
    }
}
