/*
 * Draws a compass dial sized to the shorter side of the view. It draws two rings and the N, E, S
 * and W letters, then a needle rotated by the last bearing given to setBearing. The only state is
 * that bearing, and each change to it calls invalidate to trigger a redraw. Colours are read from
 * resources on every draw, so a theme change takes effect on the next draw.
 */
package com.lorrizo.drive.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.lorrizo.drive.R

import kotlin.math.min

class CompassDialView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bearing = 0f

    fun setBearing(value: Float?) {
        // A null or NaN bearing falls back to 0, so the needle points straight up at N.
        bearing = if (value == null || value.isNaN()) 0f else value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The view has no size before layout, so drawing is skipped while either side is zero.
        super.onDraw(canvas); val size = min(width, height).toFloat(); if (size <= 0f) return
        // The radius is 42% of the shorter side, so a 200 px square gives r = 84 and leaves room
        // for the stroke.
        val cx = width / 2f; val cy = height / 2f; val r = size * .42f
        val divider = context.getColor(R.color.by_divider)
        val muted = context.getColor(R.color.by_text_muted)
        val accent = context.getColor(R.color.by_accent)
        val primary = context.getColor(R.color.by_text_primary)
        // The stroke scales with size but never drops below 1.2 px. For example, a 50 px view
        // gives 0.9, which is raised to 1.2.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = (size * .018f).coerceAtLeast(1.2f)
        paint.color = divider; canvas.drawCircle(cx, cy, r, paint)
        canvas.drawCircle(cx, cy, r * .72f, paint)
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = size * .13f; paint.color = primary
        canvas.drawText("N", cx, cy - r * .68f, paint)
        paint.textSize = size * .10f; paint.color = muted
        canvas.drawText("E", cx + r * .70f, cy + size * .035f, paint)
        canvas.drawText("S", cx, cy + r * .82f, paint)
        canvas.drawText("W", cx - r * .70f, cy + size * .035f, paint)
        // Only the needle is rotated, clockwise about the centre, and save/restore keeps the hub
        // and letters upright.
        canvas.save(); canvas.rotate(bearing, cx, cy)
        val needle = Path().apply {
            moveTo(cx, cy - r * .60f); lineTo(cx - r * .17f, cy + r * .18f)
            lineTo(cx, cy + r * .05f); lineTo(cx + r * .17f, cy + r * .18f); close()
        }
        paint.color = accent; canvas.drawPath(needle, paint); canvas.restore()
        paint.color = primary; canvas.drawCircle(cx, cy, size * .035f, paint)
    }
}
