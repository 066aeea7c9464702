/*
 * Running, mutable distance, time and top-speed totals for an unfinished trip.
 */
package com.lorrizo.drive.data

data class ActiveTrip(
    val startEpochMs: Long,
    var distanceM: Double = 0.0,
    var drivingMs: Long = 0,
    var stoppedMs: Long = 0,
    var maxSpeedMps: Float = 0f,
)
