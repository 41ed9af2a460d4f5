/*
 * Creates a RenderNode with the given debug name; RenderNode requires API 29.
 */
package com.lorvoto.music.glass;

import android.graphics.RenderNode;

public abstract class RenderNodeFactory {
    public static RenderNode createRenderNode(String name) {
        return new RenderNode(name);
    }
}
