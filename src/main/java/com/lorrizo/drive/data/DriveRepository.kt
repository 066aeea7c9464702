/*
 * Stores daily summaries, finished trips and one in-progress drive state as JSON text under three
 * keys in an app-private SharedPreferences file. Each write reads the whole stored array, merges
 * in the new entry, trims it and writes the full array back. Readers parse the whole array and
 * return it newest first. Every public method is synchronized on the instance, so
 * read-modify-write steps through one repository do not interleave. Stored text that cannot be
 * parsed reads as an empty list or null instead of throwing.
 */
package com.lorrizo.drive.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class DriveRepository(context: Context) {

    private val prefs = context.getSharedPreferences("by_drive_data", Context.MODE_PRIVATE)

    /**
     * Upserts by date: an entry with the same date is replaced. The list is then sorted by date
     * string, descending, and cut to MAX_DAYS, so with 365 days stored a new date drops the
     * lexicographically smallest one.
     */
    @Synchronized
    fun saveDaily(stats: DailyStats) {
        val list = getDailyReports().associateBy { it.date }.toMutableMap()
        list[stats.date] = stats
        val pruned = list.values.sortedByDescending { it.date }.take(MAX_DAYS)
        val array = JSONArray()
        pruned.forEach { array.put(it.toJson()) }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in this process sees the new array.
        prefs.edit().putString(KEY_DAILY, array.toString()).apply()
    }

    @Synchronized
    fun getDaily(date: String): DailyStats? =
        getDailyReports().find { it.date == date }

    /**
     * Returns entries with the newest date first. A missing key gives an empty list, and any parse
     * failure, such as an entry without a date, discards the whole stored list as empty.
     */
    @Synchronized
    fun getDailyReports(): List<DailyStats> {
        val raw = prefs.getString(KEY_DAILY, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getJSONObject(it).toDailyStats() }
                .sortedByDescending { it.date }
        }.getOrDefault(emptyList())
    }

    /**
     * Puts the trip first and drops any stored trip with the same id, so re-adding a trip updates
     * it. The stored trips are already sorted by start, so take keeps the new trip plus the 999
     * latest-starting others.
     */
    @Synchronized
    fun addTrip(trip: TripStats) {
        val list = (listOf(trip) + getTrips().filter { it.id != trip.id })
            .take(MAX_TRIPS)
        val array = JSONArray()
        list.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_TRIPS, array.toString()).apply()
    }

    @Synchronized
    fun getTrips(): List<TripStats> {
        val raw = prefs.getString(KEY_TRIPS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getJSONObject(it).toTripStats() }
                .sortedByDescending { it.startEpochMs }
        }.getOrDefault(emptyList())
    }

    /**
     * Null clears the saved state. Otherwise the totals and an optional active trip are written as
     * one JSON object.
     */
    @Synchronized
    fun saveState(state: PersistedDriveState?) {
        if (state == null) {
            prefs.edit().remove(KEY_STATE).apply()
            return
        }
        val obj = JSONObject()
            .put("continuousMs", state.continuousMs)
            .put("restMs", state.restMs)
            .put("consecutiveStopMs", state.consecutiveStopMs)
            .put("lastSavedEpochMs", state.lastSavedEpochMs)
        // The activeTrip key is written only when a trip is running, and loadState uses its
        // presence to rebuild it.
        state.activeTrip?.let { obj.put("activeTrip", it.toJson()) }
        prefs.edit().putString(KEY_STATE, obj.toString()).apply()
    }

    @Synchronized
    fun loadState(): PersistedDriveState? {
        val raw = prefs.getString(KEY_STATE, null) ?: return null
        // Missing numeric fields default to 0, but a malformed activeTrip or unparsable text makes
        // the whole state null.
        return runCatching {
            val obj = JSONObject(raw)
            PersistedDriveState(
                continuousMs = obj.optLong("continuousMs", 0),
                restMs = obj.optLong("restMs", 0),
                consecutiveStopMs = obj.optLong("consecutiveStopMs", 0),
                lastSavedEpochMs = obj.optLong("lastSavedEpochMs", 0),
                activeTrip = if (obj.has("activeTrip")) {
                    obj.getJSONObject("activeTrip").toActiveTrip()
                } else {
                    null
                },
            )
        }.getOrNull()
    }

    /**
     * Float speeds are stored as doubles and narrowed back to Float on read. Each mapper below
     * must use the same key names as its counterpart.
     */
    private fun DailyStats.toJson(): JSONObject = JSONObject()
        .put("date", date)
        .put("distanceM", distanceM)
        .put("drivingMs", drivingMs)
        .put("stoppedMs", stoppedMs)
        .put("tripCount", tripCount)
        .put("maxSpeedMps", maxSpeedMps.toDouble())
        .put("longestTripM", longestTripM)
        .put("longestContinuousMs", longestContinuousMs)

    private fun JSONObject.toDailyStats(): DailyStats = DailyStats(
        date = getString("date"),
        distanceM = optDouble("distanceM", 0.0),
        drivingMs = optLong("drivingMs", 0),
        stoppedMs = optLong("stoppedMs", 0),
        tripCount = optInt("tripCount", 0),
        maxSpeedMps = optDouble("maxSpeedMps", 0.0).toFloat(),
        longestTripM = optDouble("longestTripM", 0.0),
        longestContinuousMs = optLong("longestContinuousMs", 0),
    )

    /**
     * Trips use the short keys start and end, and ActiveTrip's JSON uses the same start key for
     * its start time.
     */
    private fun TripStats.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("start", startEpochMs)
        .put("end", endEpochMs)
        .put("distanceM", distanceM)
        .put("drivingMs", drivingMs)
        .put("stoppedMs", stoppedMs)
        .put("maxSpeedMps", maxSpeedMps.toDouble())

    /**
     * id, start and end are required: getLong throws if one is absent, and getTrips turns that
     * into an empty list.
     */
    private fun JSONObject.toTripStats(): TripStats = TripStats(
        id = getLong("id"),
        startEpochMs = getLong("start"),
        endEpochMs = getLong("end"),
        distanceM = optDouble("distanceM", 0.0),
        drivingMs = optLong("drivingMs", 0),
        stoppedMs = optLong("stoppedMs", 0),
        maxSpeedMps = optDouble("maxSpeedMps", 0.0).toFloat(),
    )

    private fun JSONObject.toActiveTrip(): ActiveTrip = ActiveTrip(
        startEpochMs = getLong("start"),
        distanceM = optDouble("distanceM", 0.0),
        drivingMs = optLong("drivingMs", 0),
        stoppedMs = optLong("stoppedMs", 0),
        maxSpeedMps = optDouble("maxSpeedMps", 0.0).toFloat(),
    )

    private fun ActiveTrip.toJson(): JSONObject = JSONObject()
        .put("start", startEpochMs)
        .put("distanceM", distanceM)
        .put("drivingMs", drivingMs)
        .put("stoppedMs", stoppedMs)
        .put("maxSpeedMps", maxSpeedMps.toDouble())

    /**
     * Caps on stored daily entries and trips, applied on each write.
     */
    companion object {
        private const val KEY_DAILY = "daily"
        private const val KEY_TRIPS = "trips"
        private const val KEY_STATE = "state"
        private const val MAX_DAYS = 365
        private const val MAX_TRIPS = 1000
    }
}
