/*
 * Turns sideways drags on a RecyclerView into group switches while leaving vertical scrolling to
 * the list. onInterceptTouchEvent follows each gesture from ACTION_DOWN and claims it only once
 * horizontal travel passes the touch slop and clearly beats vertical travel. From then on
 * onTouchEvent moves the list with the finger. On release it uses distance or fling speed to ask
 * onSwipeGroup for the next (1) or previous (-1) group, and springs back if the callback returns
 * false or the gesture is cancelled. Gesture flags and the VelocityTracker are reset on each down
 * and on every up or cancel. animateTransition is a standalone slide-out, apply-data, slide-in
 * effect.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.widgets

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

class HorizontalGroupSwipeHelper private constructor(
    private val recyclerView: RecyclerView,
    private val onSwipeGroup: (direction: Int) -> Boolean
) : RecyclerView.OnItemTouchListener {

    private val touchSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
    /**
     * A fling must be 1.5 times the platform minimum velocity, so a quick flick has to be firmer
     * than an ordinary fling to count.
     */
    private val minFlingVelocity = ViewConfiguration.get(recyclerView.context).scaledMinimumFlingVelocity * 1.5f
    private var downX = 0f
    private var downY = 0f
    private var isDraggingHorizontally = false
    private var isVerticalScroll = false
    /**
     * Obtained on each ACTION_DOWN and recycled in resetTouchState, so it is null outside a
     * gesture; this is why the calls are null-safe.
     */
    private var velocityTracker: VelocityTracker? = null

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX
                downY = e.rawY
                isDraggingHorizontally = false
                isVerticalScroll = false
                // Recycles a tracker left over from a gesture that never delivered up or cancel
                // before obtaining a new one.
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()

                velocityTracker?.addMovement(e)
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(e)
                // Once vertical scrolling is chosen, the gesture stays with the RecyclerView until
                // it ends.
                if (isVerticalScroll) return false

                val dx = e.rawX - downX
                val dy = e.rawY - downY
                val adx = abs(dx)
                val ady = abs(dy)

                if (isDraggingHorizontally) return true

                // Prioritize vertical scrolling
                if (ady > touchSlop && ady > adx) {
                    isVerticalScroll = true
                    return false
                }

                // Horizontal swipe gets priority only when clearly dominant
                if (adx > touchSlop && adx > ady * 1.25f) {
                    isDraggingHorizontally = true
                    // Keeps ancestor views from intercepting the rest of this gesture.
                    rv.parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                resetTouchState()
            }
        }
        // Returning true routes the rest of the gesture to onTouchEvent.
        return isDraggingHorizontally
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // The current translation is added back so the tracker sees untranslated coordinates.
        val trackedEvent = MotionEvent.obtain(e)
        trackedEvent.offsetLocation(rv.translationX, 0f)
        velocityTracker?.addMovement(trackedEvent)
        trackedEvent.recycle()
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (isDraggingHorizontally) {
                    val dx = e.rawX - downX
                    // Damped follow: the list moves 0.45 px per pixel of finger travel, so a 200
                    // px drag shifts it by 90 px.
                    rv.translationX = dx * 0.45f
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isDraggingHorizontally) {
                    // Units of 1000 give the velocity in pixels per second.
                    velocityTracker?.computeCurrentVelocity(1000)
                    val velocityX = velocityTracker?.xVelocity ?: 0f
                    val dx = e.rawX - downX
                    val adx = abs(dx)

                    // Uses 600 px when the view has not been laid out yet.
                    val viewWidth = if (rv.width > 0) rv.width.toFloat() else 600f
                    // The distance threshold is 15% of the width clamped to 60..180. A 1080 px
                    // width gives 162, and a 300 px width gives 45, which is raised to 60.
                    val adaptiveThreshold = (viewWidth * 0.15f).coerceIn(60f, 180f)

                    // A fling counts by speed alone once travel passes the slop, even if the
                    // distance threshold is not reached.
                    val isFlingLeft = abs(velocityX) > minFlingVelocity && adx > touchSlop

                    var groupChanged = false
                    // Left (negative) movement asks for the next group. Because this branch is
                    // tested first, a leftward fling wins over a rightward distance past the
                    // threshold.
                    if (dx < -adaptiveThreshold || (isFlingLeft && velocityX < 0)) {
                        groupChanged = onSwipeGroup(1)
                    } else if (dx > adaptiveThreshold || (isFlingLeft && velocityX > 0)) {
                        groupChanged = onSwipeGroup(-1)
                    }

                    // Only a declined or absent switch is undone here. On success, translationX is
                    // left where the drag put it.
                    if (!groupChanged) {
                        springBack(rv)
                    }
                }
                resetTouchState()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (isDraggingHorizontally) {
                    springBack(rv)
                }
                resetTouchState()
            }
        }
    }

    /**
     * Returns translation to 0 and alpha to 1 over 180 ms.
     */
    private fun springBack(rv: RecyclerView) {
        rv.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(180L)
            .setInterpolator(DecelerateInterpolator(1.4f))
            .start()
    }

    private fun resetTouchState() {
        isDraggingHorizontally = false
        isVerticalScroll = false
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /**
     * Disallow requests from children are ignored, and gesture state is not cleared here.
     */
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    companion object {
        /**
         * Registers the helper as an item touch listener. The returned instance can be passed to
         * removeOnItemTouchListener to detach it.
         */
        fun attach(
            recyclerView: RecyclerView,
            onSwipeGroup: (direction: Int) -> Boolean
        ): HorizontalGroupSwipeHelper {
            val helper = HorizontalGroupSwipeHelper(recyclerView, onSwipeGroup)
            recyclerView.addOnItemTouchListener(helper)
            return helper
        }

        /**
         * Two phases: the view slides out and fades to 0.2 alpha over 120 ms, onApplyData runs,
         * then the view jumps to the opposite side and slides back in over 180 ms. A positive
         * delta exits left and enters from the right. A zero delta applies the data at once with
         * no animation.
         */
        fun animateTransition(view: View, delta: Int, onApplyData: () -> Unit) {
            if (delta == 0) {
                onApplyData()
                return
            }

            // Stops any running animation on the view before the new slide begins.
            view.animate().cancel()

            val viewWidth = if (view.width > 0) view.width.toFloat() else 600f
            // The slide distance is 35% of the width clamped to 200..400. A 1080 px width gives
            // 378, and a 400 px width gives 140, which is raised to 200.
            val slideOffset = (viewWidth * 0.35f).coerceIn(200f, 400f)
            val fallDirection = if (delta > 0) -slideOffset else slideOffset
            val riseDirection = if (delta > 0) slideOffset else -slideOffset

            view.animate()
                .translationX(fallDirection)
                .alpha(0.2f)
                .setDuration(120L)
                .setInterpolator(AccelerateInterpolator(1.2f))
                .withEndAction {
                    // The data is swapped while the view is faded and off to one side, so the
                    // change is not seen in place.
                    onApplyData()

                    view.translationX = riseDirection
                    view.alpha = 0.2f

                    view.animate()
                        .translationX(0f)
                        .alpha(1f)
                        .setDuration(180L)
                        .setInterpolator(DecelerateInterpolator(1.5f))
                        .start()
                }
                .start()
        }
    }
}
