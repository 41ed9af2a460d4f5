/*
 * Exposes FloatingTabBar to React Native under the name "PortraitDockLayout". Each setter passes
 * one value straight to the matching FloatingTabBar method, and createViewInstance builds a new
 * bar for every instance.
 */
package com.lorvoto.music.glass;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public final class PortraitDockLayoutManager extends ViewGroupManager<FloatingTabBar> {
    @Override
    public String getName() {
        return "PortraitDockLayout";
    }

    @ReactProp(name = "activeTab")
    public final void setActiveTab(FloatingTabBar view, String activeTab) {
        view.setActiveTab(activeTab);
    }

    @ReactProp(name = "bottomInset")
    public final void setInset(FloatingTabBar view, float dp) {
        // Converts dp to pixels by multiplying by the display density before handing the value on;
        // 16 dp at density 2.75 becomes 44 px.
        view.setBottomInset(dp * view.getResources().getDisplayMetrics().density);
    }

    @ReactProp(name = "menuOpen")
    public final void setMenu(FloatingTabBar view, boolean open) {
        view.setMenuOpen(open);
    }

    @ReactProp(name = "secondaryPage")
    public final void setSecondary(FloatingTabBar view, boolean secondary) {
        view.setSecondaryPage(secondary);
    }

    @Override
    protected FloatingTabBar createViewInstance(ThemedReactContext context) {
        return new FloatingTabBar(context);
    }
}
