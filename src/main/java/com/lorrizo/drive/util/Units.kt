package com.lorrizo.drive.util

import android.content.Context

import com.lorrizo.drive.data.SettingsStore

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Turns the metric values the service records (m/s, metres) into text in the unit system chosen in
 * Settings. Values are stored metric whatever the setting, so switching units changes only how
 * they are shown.
 */
object Units {
    private const val MPS_TO_KMH = 3.6
    private const val MPS_TO_MPH = 2.236936
    private const val METRES_PER_MILE = 1609.344

    private fun metric(context: Context): Boolean = SettingsStore(context).units == SettingsStore.Units.METRIC

    fun speedUnit(context: Context): String = if (metric(context)) "km/h" else "mph"

    /**
     * Whole number in the chosen unit; 25 m/s gives "90" in km/h and "56" in mph.
     */
    fun speed(context: Context, mps: Float): String = speedValue(context, mps.toDouble()).toString()

    fun speedWithUnit(context: Context, mps: Double): String = "${speedValue(context, mps)} ${speedUnit(context)}"

    fun speedWithUnit(context: Context, mps: Float): String = speedWithUnit(context, mps.toDouble())

    /**
     * One decimal in km or miles; 12,345 m gives "12.3 km" or "7.7 mi".
     */
    fun distance(context: Context, metres: Double): String =
        if (metric(context)) String.format(Locale.US, "%.1f km", metres / 1000.0)
        else String.format(Locale.US, "%.1f mi", metres / METRES_PER_MILE)

    private fun speedValue(context: Context, mps: Double): Int =
        (mps * if (metric(context)) MPS_TO_KMH else MPS_TO_MPH).roundToInt()
}
