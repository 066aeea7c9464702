/*
 * Summarizes one finished trip's times, distance and top speed.
 */
package com.lorrizo.drive.data

data class TripStats(
    val id: Long,
    val startEpochMs: Long,
    val endEpochMs: Long,
    val distanceM: Double,
    val drivingMs: Long,
    val stoppedMs: Long,
    val maxSpeedMps: Float,
) {
    /**
     * Uses driving time only, so 1000 m over 100000 ms gives 10 m/s, and 0 when drivingMs is 0.
     */
    val avgSpeedMps: Double get() = if (drivingMs > 0) distanceM / (drivingMs / 1000.0) else 0.0
}
