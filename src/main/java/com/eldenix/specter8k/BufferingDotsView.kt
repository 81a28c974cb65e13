/*
 * Draws three dots that pulse in sequence, in place of the ProgressBar's own drawing, which onDraw
 * never calls. One animator runs while the view is visible and attached, sweeping phase from 0 to
 * 2π every 900 ms and invalidating on each tick. onDraw derives each dot's brightness and lift
 * from that phase.
 */
package com.eldenix.specter8k

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import kotlin.math.sin

/**
 * Animated 3-dot buffering indicator. Starts/stops its animation with the
 * view's visibility; a sine loop drives alpha and a small vertical bounce on
 * three filled circles.
 */
class BufferingDotsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ProgressBar(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.FILL
    }
    private var phase = 0f
    /**
     * Null while stopped; the null check in startAnim keeps the visibility and attach callbacks
     * from starting a second animator.
     */
    private var animator: ValueAnimator? = null

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) startAnim() else stopAnim()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == VISIBLE) startAnim()
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animator before detaching so it does not keep invalidating a view
        // that is out of the window.
        stopAnim()
        super.onDetachedFromWindow()
    }

    private fun startAnim() {
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 2f * Math.PI.toFloat()).apply {
            duration = 900L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun stopAnim() {
        animator?.cancel()
        animator = null
    }

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        val r = 5f * d
        val gap = 12f * d
        val amp = 5f * d
        val cx = width / 2f
        val cy = height / 2f
        for (i in 0 until 3) {
            // Each dot lags the previous one by a third of a cycle, so the peak travels left to
            // right. The negative half of the sine is clamped to 0, so each dot rests half the
            // time: at a bounce of 1, alpha is 255 and the lift is 5 dp; at rest, alpha is 140.
            val wave = sin(phase - i * 2f * Math.PI.toFloat() / 3f)
            val bounce = if (wave > 0f) wave else 0f
            paint.alpha = (140 + 115 * bounce).toInt().coerceIn(0, 255)
            // i - 1 gives offsets -1, 0 and 1, which centres the middle dot, with the dots 12 dp
            // apart.
            val x = cx + (i - 1) * gap
            val y = cy - bounce * amp
            canvas.drawCircle(x, y, r, paint)
        }
    }
}
