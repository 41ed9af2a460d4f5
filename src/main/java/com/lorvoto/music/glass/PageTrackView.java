/*
 * Shifts a React view group sideways by a third of its width for each unit of page progress, then
 * asks the nearest GlassBackdropHost ancestor to redraw. The host is found on attach and dropped
 * on detach. A progress update or a size change recomputes the offset.
 */
package com.lorvoto.music.glass;

import android.content.Context;
import android.view.ViewParent;

import kotlin.ranges.RangesKt;

public final class PageTrackView extends com.facebook.react.views.view.ReactViewGroup {
    private float pageProgress;
    private GlassBackdropHost host;

    public PageTrackView(Context context) {
        super(context);
    }

    private void updateTranslation() {
        // With width 900 and pageProgress 1 this gives translationX -300; progress 0.5 gives -150.
        // The offset reads getWidth, so onSizeChanged has to rerun it.
        setTranslationX((-((float) getWidth())) / 3 * pageProgress);
        if (host != null) {
            host.invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Stops at the first GlassBackdropHost or at the top of the chain. With no host,
        // host stays null and no invalidation happens.
        while (parent != null && !(parent instanceof GlassBackdropHost)) {
            parent = parent.getParent();
        }
        this.host = parent instanceof GlassBackdropHost ? (GlassBackdropHost) parent : null;
        updateTranslation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the host here stops later progress updates from invalidating a view this one no
        // longer sits under.
        this.host = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateTranslation();
    }

    public final void setPageProgress(float progress) {
        this.pageProgress = RangesKt.coerceIn(progress, 0.0F, 1.0F);
        updateTranslation();
    }
}
