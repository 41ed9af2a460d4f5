/*
 * Declares a single callback, draw2, that draws onto a supplied Canvas.
 */
package com.lorvoto.music.glass;

import android.graphics.Canvas;

public interface CanvasDrawer {
    void draw2(Canvas canvas);
}
