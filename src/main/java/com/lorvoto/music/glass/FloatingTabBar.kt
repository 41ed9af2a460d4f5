/*
 * Moves the dock held as this view's second child between a resting position and a shifted-down
 * position, driven by a progress value from 0 to 1. Vertical swipes that begin above the dock, the
 * secondary-page flag and tab changes all go through animateExpanded. animateExpanded builds a
 * ValueAnimator but queues it, and flushPendingAnimation starts it once the enclosing
 * GlassBackdropHost, found when the view is attached, has been asked to redraw. Every progress
 * change runs layoutDock, which translates the dock's two children, and then invalidates that
 * host. The companion lets views inside the dock ask whether this motion is under way.
 */
package com.lorvoto.music.glass

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import com.facebook.react.views.view.ReactViewGroup
import kotlin.math.abs
import kotlin.math.max

class FloatingTabBar(context: Context) : ReactViewGroup(context) {
    /**
     * Current position of the dock, from 0 (resting) to 1 (fully shifted); it is written by
     * animator updates, by instant snaps and on detach.
     */
    private var progress = 0f
    /**
     * Target state, set at the start of animateExpanded, so it can already be true while progress
     * is still climbing towards 1.
     */
    private var expanded = false
    private var secondaryPage = false
    private var activeTab: String? = null
    /**
     * Read both by touch tracking and by the collapse that setActiveTab posts; while it is true,
     * neither swipes nor tab changes move the dock.
     */
    var menuOpen = false
    /**
     * Only reduces the shift of the dock's first child; the pill still moves by its full height.
     */
    var bottomInset = 0f
    private var animator: ValueAnimator? = null
    /**
     * True from the moment an animator is built until flushPendingAnimation starts it.
     */
    private var animationPending = false
    /**
     * Set when an animation ends, so that flushPendingAnimation posts one more host redraw.
     */
    private var invalidatePending = false
    private var dockContainer: GlassBackdropHost? = null
    private var tracking = false
    private var dragging = false
    private var touchDownX = 0f
    /**
     * During a drag this becomes a moving reference point instead of the real touch-down position.
     */
    private var touchDownY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * Reapplies the translations after each layout pass, because they depend on the pill's
     * measured height.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { layoutDock() }

    /**
     * The collapse is posted, and the menu and secondary-page flags are checked when it runs, not
     * when the tab changes.
     */
    fun setActiveTab(tab: String?) {
        if (activeTab == tab) return
        activeTab = tab
        post {
            if (!secondaryPage && !menuOpen) {
                tracking = false
                animateExpanded(false)
            }
        }
    }

    /**
     * The dock stays expanded for as long as a secondary page is shown and collapses when the flag
     * clears; any swipe in progress stops tracking.
     */
    fun setSecondaryPage(value: Boolean) {
        if (secondaryPage == value) return
        secondaryPage = value
        tracking = false
        animateExpanded(value)
    }

    /**
     * No event is consumed here; every event still reaches super, so children receive the same
     * touches.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val dock = dock()
                // Only touches above the dock's top edge can start a swipe gesture.
                tracking = !menuOpen &&
                    !secondaryPage &&
                    dock != null &&
                    ev.y < dock.top + (dock.getChildAt(0)?.translationY ?: 0f)
                dragging = false
                touchDownX = ev.x
                touchDownY = ev.y
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                val dy = ev.y - touchDownY
                // A horizontal move past the slop that outweighs the vertical move gives up the
                // gesture, but only before a drag has started; once dragging, sideways drift is
                // ignored.
                if (!dragging && abs(ev.x - touchDownX) > touchSlop && abs(ev.x - touchDownX) > abs(dy)) {
                    tracking = false
                } else if (abs(dy) > touchSlop) {
                    dragging = true
                    animateExpanded(dy < 0)
                }
                if (dragging) {
                    // The reference follows the furthest point in the current direction, so
                    // reversing by more than the slop toggles the state: expanded at y=300 after
                    // starting at 400 leaves the reference at 300, and moving back down to 300
                    // plus the slop plus 1 collapses the dock.
                    touchDownY = if (expanded) minOf(touchDownY, ev.y) else maxOf(touchDownY, ev.y)
                }
            }
            // A second finger ends tracking, just as lifting or cancelling does.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                tracking = false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun animateExpanded(next: Boolean) {
        if (expanded == next) return
        expanded = next
        // The listeners are removed before cancel, because cancelling fires onAnimationEnd, which
        // would otherwise run the end handler for the abandoned run.
        animator?.removeAllListeners()
        animator?.cancel()
        animationPending = false
        invalidatePending = false
        val target = if (next) 1f else 0f
        // A pill height of 0, as before the first layout, means there is nothing to animate, so
        // progress snaps straight to the target.
        val height = dock()?.getChildAt(1)?.height ?: 0
        if (height <= 0 || progress == target) {
            animator = null
            progress = target
            layoutDock()
            dockContainer?.invalidate()
            return
        }
        animator = ValueAnimator.ofFloat(progress, target).apply {
            // The time scales with the remaining distance: going from 0.4 to 1 gives 210 × 0.6 =
            // 126 ms, and the value never drops below 1 ms.
            duration = (210f * abs(target - progress)).toLong().coerceAtLeast(1L)
            interpolator = DecelerateInterpolator()
            addUpdateListener { applyAnimatedProgress(it) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                    invalidatePending = true
                    layoutDock()
                    dockContainer?.invalidate()
                }
            })
        }
        animationPending = true
        // The animator is started by flushPendingAnimation, right away when there is no host to redraw first.
        dockContainer?.invalidate() ?: flushPendingAnimation()
    }

    private fun applyAnimatedProgress(animation: ValueAnimator) {
        progress = animation.animatedValue as Float
        layoutDock()
        dockContainer?.invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        var current: View? = this
        // Walks up the parents to the nearest GlassBackdropHost; if none is found, dockContainer
        // stays null and animations start without a host redraw.
        while (current != null && current !is GlassBackdropHost) {
            current = current.parent as? View
        }
        dockContainer = current as? GlassBackdropHost
        dockContainer?.addDock(this)
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        animationPending = false
        invalidatePending = false
        // Progress snaps to the target state, so that a later attach lays the dock out at its end
        // position instead of mid-animation.
        progress = if (expanded) 1f else 0f
        dockContainer?.removeDock(this)
        dockContainer = null
        super.onDetachedFromWindow()
    }

    /**
     * Starts a queued animator, or otherwise posts the single extra redraw left by an ended
     * animation; a call with neither pending does nothing.
     */
    fun flushPendingAnimation() {
        if (animationPending) {
            animationPending = false
            animator?.start()
        } else if (invalidatePending) {
            invalidatePending = false
            dockContainer?.postInvalidateOnAnimation()
        }
    }

    private fun layoutDock() {
        val dock = dock() ?: return
        val pill = dock.getChildAt(1) ?: return
        val maxShift = pill.height.toFloat()
        // With a pill 64 px tall and a bottomInset of 24, the first child moves 40 × progress and
        // the pill moves 64 × progress; an inset larger than the pill height gives no shift.
        dock.getChildAt(0)?.translationY = max(maxShift - bottomInset, 0f) * progress
        pill.translationY = maxShift * progress
        // The pill is hidden only once expansion has fully finished; it reappears as soon as a
        // collapse begins.
        pill.visibility = if (expanded && progress == 1f) INVISIBLE else VISIBLE
    }

    private fun dock(): ViewGroup? = getChildAt(1) as? ViewGroup

    companion object {
        /**
         * True from the moment an animator is built until the extra redraw after its end has been
         * posted.
         */
        fun isDockAnimating(view: View): Boolean {
            val tabBar = findTabBar(view) ?: return false
            return tabBar.animator != null || tabBar.invalidatePending
        }

        /**
         * False only while an animator has been started and has not yet ended; views outside any
         * tab bar's dock are always allowed.
         */
        fun isTouchAllowed(view: View): Boolean {
            val tabBar = findTabBar(view) ?: return true
            return tabBar.animationPending || tabBar.animator == null
        }

        // Returns the tab bar only when the view sits inside its dock.
        private fun findTabBar(view: View): FloatingTabBar? {
            var host: View = view
            var current: View? = view.parent as? View
            while (current != null && current !is GlassBackdropHost) {
                // The child the walk came through must be the tab bar's dock itself, so views in
                // the tab bar's other children get null.
                if (current is FloatingTabBar) return if (host === current.dock()) current else null
                host = current
                current = current.parent as? View
            }
            return null
        }
    }
}
