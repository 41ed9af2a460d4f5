/*
 * Registers the "GlassOverlay" component with React Native, creating a DockedPageFrame for each
 * instance, with no props of its own.
 */
package com.lorvoto.music.glass

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

class GlassOverlayManager : ViewGroupManager<DockedPageFrame>() {
    override fun getName(): String = NAME

    override fun createViewInstance(reactContext: ThemedReactContext): DockedPageFrame =
        DockedPageFrame(reactContext)

    companion object {
        const val NAME = "GlassOverlay"
    }
}
