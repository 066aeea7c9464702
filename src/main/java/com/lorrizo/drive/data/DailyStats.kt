package com.lorrizo.drive.data

data class DailyStats(
    val date: String,
    val distanceM: Double = 0.0,
    val drivingMs: Long = 0,
    val stoppedMs: Long = 0,
    val tripCount: Int = 0,
    val maxSpeedMps: Float = 0f,
    /**
     * Longest single trip of the day, in metres.
     */
    val longestTripM: Double = 0.0,
    /**
     * Longest continuous driving of the day, in milliseconds.
     */
    val longestContinuousMs: Long = 0,
) {
    /**
     * Average over driving time only, in metres per second; e.g. 9000 m in 600000 ms gives 15.0.
     * Zero driving time yields 0.
     */
    val avgSpeedMps: Double
        get() = if (drivingMs > 0) distanceM / (drivingMs / 1000.0) else 0.0
}
