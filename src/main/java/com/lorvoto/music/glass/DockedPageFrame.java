/*
 * Registers this frame as an overlay with the nearest GlassBackdropHost ancestor while it is
 * attached, and removes it on detach. Child drawing is skipped whenever
 * GlassBackdropHost.Companion reports recording. The frame does no child layout of its own.
 */
package com.lorvoto.music.glass;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewParent;
import android.widget.FrameLayout;

public final class DockedPageFrame extends FrameLayout {
    public DockedPageFrame(Context context) {
        super(context);
    }

    private GlassBackdropHost findHost() {
        // Walks the whole ancestor chain and returns the nearest host, or null if there is none.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof GlassBackdropHost) {
                return (GlassBackdropHost) parent;
            }
        }
        return null;
    }

    public final boolean isNestedInPage() {
        // True when any ancestor, not only the direct parent, is a DockedPageFrame.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DockedPageFrame) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only child drawing is skipped; View.draw still draws the frame's own background.
        if (GlassBackdropHost.Companion.isRecording()) {
            return;
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        GlassBackdropHost host = findHost();
        if (host != null) {
            host.addOverlay(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // If no host can be reached from here at detach time, dropOverlay is not called.
        GlassBackdropHost host = findHost();
        if (host != null) {
            host.dropOverlay(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
