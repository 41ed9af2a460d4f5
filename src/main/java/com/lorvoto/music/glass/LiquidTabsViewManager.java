/*
 * Bridges LiquidTabBar to React Native as LiquidTabsView, passing the glassParams, selectedIndex
 * and dark props straight through to the view and declaring the tab selection event.
 */
package com.lorvoto.music.glass;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

public final class LiquidTabsViewManager extends ViewGroupManager<LiquidTabBar> {

  @Override
  public String getName() {
    return "LiquidTabsView";
  }

  /**
   * Maps the native event name topTabSelect to the JavaScript prop onTabSelect, so events the view
   * sends under that name reach that callback.
   */
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    Map<String, Object> ev = new HashMap<>();
    Map<String, Object> reg = new HashMap<>();
    reg.put("registrationName", "onTabSelect");
    ev.put("topTabSelect", reg);
    return ev;
  }

  @Override
  protected LiquidTabBar createViewInstance(ThemedReactContext reactContext) {
    return new LiquidTabBar(reactContext);
  }

  @ReactProp(name = "glassParams")
  public void setGlassParams(LiquidTabBar view, ReadableMap params) {
    view.setGlassParams(params);
  }

  /**
   * When the prop is absent or removed, index 0 is applied.
   */
  @ReactProp(name = "selectedIndex", defaultInt = 0)
  public void setSelectedIndex(LiquidTabBar view, int index) {
    view.setSelectedIndex(index);
  }

  /**
   * When the prop is absent or removed, dark defaults to true.
   */
  @ReactProp(name = "dark", defaultBoolean = true)
  public void setDark(LiquidTabBar view, boolean dark) {
    view.setDark(dark);
  }
}
