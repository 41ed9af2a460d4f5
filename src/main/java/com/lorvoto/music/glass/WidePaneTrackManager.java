/*
 * Exposes PageTrackView to React Native as "WidePaneTrack" and forwards the progress value to its
 * setPageProgress.
 */
package com.lorvoto.music.glass;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public final class WidePaneTrackManager extends ViewGroupManager<PageTrackView> {
    @Override
    public String getName() {
        return "WidePaneTrack";
    }

    @ReactProp(defaultFloat = 0.0F, name = "pageProgress")
    public final void setPageProgress(PageTrackView view, float progress) {
        view.setPageProgress(progress);
    }

    /**
     * Each instance is a new PageTrackView, which finds its own host when attached.
     */
    @Override
    protected PageTrackView createViewInstance(ThemedReactContext context) {
        return new PageTrackView(context);
    }
}
