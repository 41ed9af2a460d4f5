/*
 * Exposes GlassBackdropHost to React Native under the view name GlassBackdropView; each new
 * instance is built with the flag argument set to true.
 */
package com.lorvoto.music.glass;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public final class GlassBackdropViewManager extends ViewGroupManager<GlassBackdropHost> {

  @Override
  public String getName() {
    return "GlassBackdropView";
  }

  @Override
  protected GlassBackdropHost createViewInstance(ThemedReactContext reactContext) {
    return new GlassBackdropHost(reactContext, true);
  }
}
