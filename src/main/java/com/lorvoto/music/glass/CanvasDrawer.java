/*
 * Declares a single callback, drawGlass, that draws onto a supplied Canvas.
 */
package com.lorvoto.music.glass;

import android.graphics.Canvas;

public interface CanvasDrawer {
    void drawGlass(Canvas canvas);
}
