/*
 * Snapshot of drive, rest and stop timers plus any active trip.
 */
package com.lorrizo.drive.data

data class PersistedDriveState(
    val continuousMs: Long,
    val restMs: Long,
    val consecutiveStopMs: Long,
    val lastSavedEpochMs: Long,
    val activeTrip: ActiveTrip?,
)
