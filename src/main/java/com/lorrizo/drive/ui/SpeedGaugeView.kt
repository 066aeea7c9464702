package com.lorrizo.drive.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.lorrizo.drive.R

import kotlin.math.min

/**
 * The main screen's speedometer: an open arc filled in proportion to speed over the gauge maximum,
 * with the number and unit in its middle.
 */
class SpeedGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arc = RectF()
    private var speed = 0
    private var unit = ""
    private var max = 1

    /**
     * The arc fills speed/max, clamped to full; 90 on a 200 gauge fills 45 %. A max of 0 or less
     * is treated as 1 so nothing divides by zero.
     */
    fun setSpeed(speed: Int, unit: String, max: Int) {
        this.speed = speed
        this.unit = unit
        this.max = max.coerceAtLeast(1)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); val size = min(width, height).toFloat(); if (size <= 0f) return
        val cx = width / 2f; val cy = height / 2f; val stroke = size * .07f; val r = size / 2f - stroke
        arc.set(cx - r, cy - r, cx + r, cy + r)
        // The arc opens at the bottom: it starts at 135° (lower left) and sweeps 270° clockwise.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = stroke; paint.strokeCap = Paint.Cap.ROUND
        paint.color = context.getColor(R.color.by_divider); canvas.drawArc(arc, 135f, 270f, false, paint)
        val fraction = (speed.toFloat() / max).coerceIn(0f, 1f)
        paint.color = context.getColor(R.color.by_accent); if (fraction > 0f) canvas.drawArc(arc, 135f, 270f * fraction, false, paint)
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = size * .28f; paint.color = context.getColor(R.color.by_text_primary)
        canvas.drawText(speed.toString(), cx, cy + size * .08f, paint)
        paint.typeface = Typeface.DEFAULT; paint.textSize = size * .09f; paint.color = context.getColor(R.color.by_text_muted)
        canvas.drawText(unit, cx, cy + size * .24f, paint)
    }
}
