/*
 * React Native package that registers six glass view managers and no native modules, so the host
 * app needs only this one package to reach all of them.
 */
package com.lorvoto.music.glass;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.BaseViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GlassPackage implements ReactPackage {
  /**
   * Builds new manager instances on every call and returns them in a fixed-size list.
   */
  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    //noinspection rawtypes
    return Arrays.asList(new BaseViewManager[] {
        new LiquidGlassViewManager(),
        new GlassOverlayManager(),
        new LiquidTabsViewManager(),
        new GlassBackdropViewManager(),
        new PortraitDockLayoutManager(),
        new WidePaneTrackManager(),
    });
  }

  /**
   * No native modules are exported, only views.
   */
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
