/*
 * startBorderAnimation runs a 2-second linear loop from 0 to 360 degrees that stores the angle and
 * redraws. onDraw rotates a sweep gradient about the centre by that angle and strokes a rounded
 * frame with it. stopBorderAnimation cancels the loop, and so does the view leaving the window.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * A rounded frame drawn with a turning sweep gradient, shown around the channel that is playing.
 */
class AnimatedGradientBorderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is 3 dp, converted to pixels.
        strokeWidth = 3f * resources.displayMetrics.density
    }
    private val rect = RectF()
    private val rotation = Matrix()
    private var angle = 0f
    private var animator: ValueAnimator? = null

    fun startBorderAnimation() {
        // A second start while the loop is running is ignored.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 2000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { angle = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun stopBorderAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        stopBorderAnimation()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val half = paint.strokeWidth / 2
        // The frame is inset by half the stroke so the line is not clipped: a 6 px stroke gives a
        // rectangle from 3 to width − 3.
        rect.set(half, half, width - half, height - half)
        // The first and last colours match, so there is no seam where the sweep wraps round.
        val shader = SweepGradient(width / 2f, height / 2f,
            intArrayOf(Color.parseColor("#FF9800"), Color.parseColor("#FF1744"), Color.parseColor("#FF9800")), null)
        rotation.setRotate(angle, width / 2f, height / 2f)
        shader.setLocalMatrix(rotation)
        paint.shader = shader
        canvas.drawRoundRect(rect, 12f, 12f, paint)
    }
}
