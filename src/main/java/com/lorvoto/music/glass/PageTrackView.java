/*
 * Shifts a React view group sideways by a third of its width for each unit of page progress, then
 * asks the nearest GlassBackdropHost ancestor to redraw. The host is found on attach and dropped
 * on detach. A progress update or a size change recomputes the offset.
 */
package com.lorvoto.music.glass;

import android.content.Context;
import android.view.ViewParent;

import ranges.MathUtil;

public final class PageTrackView extends com.facebook.react.views.view.ReactViewGroup {
    private float pageProgress;
    private GlassBackdropHost dockLayout;

    public PageTrackView(Context context) {
        super(context);
    }

    private final void updateTranslation() {
        // With width 900 and pageProgress 1 this gives translationX -300; progress 0.5 gives -150.
        // The offset reads getWidth, so onSizeChanged has to rerun it.
        setTranslationX((-((float) getWidth())) / 3 * pageProgress);
        GlassBackdropHost glassBackdropHost = this.dockLayout;
        if (glassBackdropHost != null) {
            glassBackdropHost.invalidate();
        }
    }

    @Override // com.facebook.react.views.view.ReactViewGroup, android.view.ViewGroup, android.view.View
    protected void onAttachedToWindow() {
        ViewParent parent;
        super.onAttachedToWindow();
        parent = getParent();
        // Stops at the first GlassBackdropHost or at the top of the chain. With no host,
        // dockLayout stays null and no invalidation happens.
        while (parent != null && !(parent instanceof GlassBackdropHost)) {
            parent = parent.getParent();
        }
        this.dockLayout = parent instanceof GlassBackdropHost ? (GlassBackdropHost) parent : null;
        updateTranslation();
    }

    @Override // com.facebook.react.views.view.ReactViewGroup, android.view.ViewGroup, android.view.View
    protected void onDetachedFromWindow() {
        // Dropping the host here stops later progress updates from invalidating a view this one no
        // longer sits under.
        this.dockLayout = null;
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateTranslation();
    }

    public final void setPageProgress(float progress) {
        this.pageProgress = MathUtil.clamp(progress, 0.0F, 1.0F);
        updateTranslation();
    }
}
