/*
 * Records the host's children into a RenderNode on each hardware frame, replays that snapshot,
 * then draws each registered glass and overlay on top of it at that view's position in the host.
 * Glass and overlay views are gathered from the subtree when the host is attached, or registered
 * through the add methods, and adding or removing a glass invalidates the host. Docks are told to
 * flush pending animation at the end of every dispatchDraw on either path. A static counter lets
 * code drawn during recording tell, through isRecording, that the frame is a snapshot pass.
 */
package com.lorvoto.music.glass

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RenderNode
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout

/**
 * 玻璃背景宿主：用 [RenderNode] 录制子树的一帧快照，供玻璃采样。
 *
 * 帧流程：
 *  1. **录制** 子树到 [renderNode]。
 *  2. **回放** 录制好的快照。
 *  3. **玻璃由宿主统一绘制**（[CanvasDrawer.drawGlass]）。
 *  4. 再画 [overlays]。
 *  5. 通知 [docks] 本帧已绘制。
 *
 * 在不支持 RenderNode 的旧机上（或没有登记玻璃、或画在软件画布上时）直接绘制子树。
 */
class GlassBackdropHost
@JvmOverloads
constructor(
    context: Context,
    private val ignoreLayout: Boolean = false,
) : FrameLayout(context) {

    // 常规玻璃（采样本宿主的快照）。
    private val glasses = ArrayList<CanvasDrawer>(4)

    // 叠加层：每帧在玻璃之后由宿主直绘。
    private val overlays = ArrayList<DockedPageFrame>(2)

    // 每帧绘制结束后收到通知。
    private val docks = ArrayList<FloatingTabBar>(1)

    // Only API 29 (Q) and above gets a node; null makes every frame take the direct drawing path.
    val renderNode: RenderNode? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        RenderNodeFactory.createRenderNode("glass-backdrop")
    } else {
        null
    }

    private val scratchRect = Rect()

    private val scratchSet = HashSet<Any>()

    private val scratchBounds = Rect()

    // isOnScreen 计算位置用的缓冲。
    private val locationBuffer = FloatArray(2)

    /** 祖先链（到本宿主为止）的累计透明度，不含视图自身。 */
    private fun ancestorAlpha(view: View): Float {
        // Starts at the parent, so the view's own alpha is excluded, and stops before the first
        // enclosing GlassBackdropHost; for example, ancestors at 0.5 and 0.8 give 0.4.
        var parent: ViewParent? = view.parent
        var alpha = 1.0f
        while (parent != null && parent !is GlassBackdropHost) {
            if (parent is View) {
                alpha *= parent.alpha
            }
            parent = parent.parent
        }
        return alpha
    }

    // Depth-first from the given view, including the view itself; contains checks keep repeat
    // attaches from adding duplicates, and docks are never collected here.
    private fun collectServices(view: View) {
        if (view is CanvasDrawer && !glasses.contains(view)) {
            glasses.add(view)
        }
        if (view is DockedPageFrame && !overlays.contains(view)) {
            overlays.add(view)
        }
        if (view is ViewGroup) {
            val childCount = view.childCount
            for (i in 0 until childCount) {
                collectServices(view.getChildAt(i))
            }
        }
    }

    private fun drawOverlays(canvas: Canvas) {
        if (overlays.isEmpty()) return
        val offset = FloatArray(2)
        var index = 0
        while (index < overlays.size) {
            val overlay = overlays[index]
            // Overlays whose isNestedInPage() is true are skipped here, as are ones with no part
            // inside the host.
            if (!overlay.isNestedInPage() && isOnScreen(overlay)) {
                getOffsetInHost(overlay, offset)
                val alpha = ancestorAlpha(overlay).coerceIn(0.0f, 1.0f)
                // Near-zero alpha skips the overlay entirely instead of drawing into a fully
                // transparent layer.
                if (alpha > 0.01f) {
                    val save = canvas.save()
                    canvas.translate(offset[0], offset[1])
                    // 祖先半透明时用图层整体叠加透明度。
                    val layer = if (alpha < 0.999f) {
                        // Layer bounds are in the translated space, so they cover exactly the
                        // overlay; alpha 0.5 gives 127.
                        canvas.saveLayerAlpha(
                            0.0f,
                            0.0f,
                            overlay.width.toFloat(),
                            overlay.height.toFloat(),
                            (alpha * 255.0f).toInt().coerceIn(0, 255),
                        )
                    } else {
                        -1
                    }
                    // The offset already includes the overlay's own left, top and translation,
                    // because getOffsetInHost starts at the view itself.
                    overlay.draw(canvas)
                    if (layer >= 0) {
                        canvas.restoreToCount(layer)
                    }
                    canvas.restoreToCount(save)
                }
            }
            index++
        }
    }

    /** 视图可见、有尺寸且与本宿主区域（外扩 1px）相交。 */
    private fun isOnScreen(view: View): Boolean {
        if (!view.isShown) {
            return false
        }
        if (view.width > 0 && view.height > 0) {
            getOffsetInHost(view, locationBuffer)
            val x = locationBuffer[0]
            val y = locationBuffer[1]
            // Allows one pixel of slack on each edge: a 100-wide view at x = -100.5 still counts,
            // since 100 - 100.5 = -0.5 > -1.
            if (view.width + x > -1.0f && view.height + y > -1.0f &&
                x < width + 1.0f && y < height + 1.0f
            ) {
                return true
            }
        }
        return false
    }

    protected override fun dispatchDraw(canvas: Canvas) {
        val node = renderNode
        val w = width
        val h = height
        // Recording needs a RenderNode, a hardware canvas to replay it on, a non-empty size and at
        // least one registered glass. Otherwise the subtree is drawn directly and no glass or
        // overlay pass runs.
        if (node != null && canvas.isHardwareAccelerated && w > 0 && h > 0 && glasses.isNotEmpty()) {
            // Raised before the children draw so isRecording() reports true throughout the
            // snapshot pass; it is a counter so nested recordings unwind correctly.
            recordingDepth++
            try {
                node.setPosition(0, 0, w, h)
                val recordingCanvas = node.beginRecording(w, h)
                try {
                    super.dispatchDraw(recordingCanvas)
                } finally {
                    // Ending in finally keeps the node from being left open in recording mode if a
                    // child throws.
                    node.endRecording()
                }
            } catch (e: Throwable) {
                // A failed recording is only logged; the node is still replayed below with
                // whatever it last held.
                Log.w("GlassBackdropHost", "背景录制失败，本帧沿用上一帧内容", e)
            } finally {
                recordingDepth--
            }
            canvas.drawRenderNode(node)
            var index = 0
            while (index < glasses.size) {
                val glass = glasses[index]
                val view = glass as? View
                // A glass that is not a View is never drawn.
                if (view != null && isOnScreen(view)) {
                    glass.drawGlass(canvas)
                }
                index++
            }
            // Overlays come after the glasses so they sit above them.
            drawOverlays(canvas)
        } else {
            super.dispatchDraw(canvas)
        }
        // Runs on both paths, after all drawing for the frame is done.
        for (i in 0 until docks.size) {
            docks[i].flushPendingAnimation()
        }
    }

    /** 计算 [view] 左上角相对本宿主的位置（含平移与滚动），写入 [out]。 */
    fun getOffsetInHost(view: View, out: FloatArray) {
        // Adds left, top and translation for the view and each ancestor below the host, and
        // subtracts each intermediate ViewGroup's scroll; for example, left 10 inside a parent at
        // left 20 scrolled by 5 gives x = 25. The host's own scroll is not subtracted.
        var current = view
        var parent: ViewParent? = current.parent
        var x = 0.0f
        var y = 0.0f
        while (parent != null) {
            x += current.left + current.translationX
            y += current.top + current.translationY
            if (parent is GlassBackdropHost) {
                break
            }
            if (parent is ViewGroup) {
                x -= parent.scrollX.toFloat()
                y -= parent.scrollY.toFloat()
            }
            if (parent !is View) {
                break
            }
            current = parent
            parent = current.parent
        }
        out[0] = x
        out[1] = y
    }

    // Duplicates are ignored, and no redraw is requested.
    fun addDock(dock: FloatingTabBar) {
        if (!docks.contains(dock)) {
            docks.add(dock)
        }
    }

    fun addGlass(glass: CanvasDrawer) {
        if (glasses.contains(glass)) return
        glasses.add(glass)
        // The invalidate makes the next frame take the recording path. Overlays draw their
        // children only off the recording path, so their cached display lists are redrawn too.
        invalidate()
        overlays.forEach { it.invalidate() }
    }

    // Only the host is invalidated, unlike addGlass.
    fun addOverlay(overlay: DockedPageFrame) {
        if (overlays.contains(overlay)) return
        overlays.add(overlay)
        invalidate()
    }

    fun removeDock(dock: FloatingTabBar) {
        docks.remove(dock)
    }

    fun removeGlass(glass: CanvasDrawer) {
        if (glasses.remove(glass)) {
            invalidate()
            overlays.forEach { it.invalidate() }
        }
    }

    fun dropOverlay(overlay: DockedPageFrame) {
        if (overlays.remove(overlay)) {
            invalidate()
        }
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        collectServices(this)
    }

    // With ignoreLayout set, children keep the positions they already had.
    protected override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (!ignoreLayout) {
            super.onLayout(changed, left, top, right, bottom)
        }
    }

    // Shared by every host instance, since it lives in the companion object.
    companion object {
        /** dispatchDraw 录制背景缓存时置位。 */
        @Volatile
        private var recordingDepth = 0

        /** 是否正在录制背景缓存。 */
        fun isRecording(): Boolean = recordingDepth > 0
    }
}
