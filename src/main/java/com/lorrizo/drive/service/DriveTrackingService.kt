/*
 * Turns GPS fixes into driving time, rest time, trip records and daily totals, and warns when
 * continuous driving nears or reaches a configured limit. onCreate restores saved counters from
 * DriveRepository, posts the ongoing notification and subscribes to fixes and GNSS status on the
 * main looper. All of those callbacks and the start commands therefore run on one thread and share
 * the mutable fields without locking. Each fix goes through onLocationChanged, which updates the
 * counters, may close a trip, checks reminders, saves at most every ten seconds and broadcasts a
 * state intent limited to the app's own package.
 */
package com.lorrizo.drive.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.lorrizo.drive.MainActivity
import com.lorrizo.drive.R
import com.lorrizo.drive.TelemetryManager
import com.lorrizo.drive.data.ActiveTrip
import com.lorrizo.drive.data.DailyStats
import com.lorrizo.drive.data.DriveRepository
import com.lorrizo.drive.data.PersistedDriveState
import com.lorrizo.drive.data.SettingsStore
import com.lorrizo.drive.data.TripStats
import com.lorrizo.drive.util.TimeUtils
import com.lorrizo.drive.util.Units

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class DriveTrackingService : Service(), LocationListener {
  private lateinit var repository: DriveRepository
  private lateinit var settings: SettingsStore
  private lateinit var locationManager: LocationManager
  private lateinit var notificationManager: NotificationManager
  /**
   * Counts only satellites used in the current fix, not every visible one, and rebroadcasts on
   * each status change. onDestroy unregisters this same instance.
   */
  private val gnssCallback = object : GnssStatus.Callback() {
    override fun onSatelliteStatusChanged(status: GnssStatus) {
      var used = 0
      for (index in 0 until status.satelliteCount) {
        if (status.usedInFix(index)) {
          used += 1
        }
      }
      satelliteCount = used
      broadcastState()
    }
  }
  /**
   * currentDate and daily change together, so daily always holds the totals for currentDate;
   * rolloverDayIfNeeded and restoreState are where they are swapped.
   */
  private var currentDate = LocalDate.now()
  private var daily = DailyStats(currentDate.toString())
  /**
   * Null means no trip is open; a trip opens on the first moving fix.
   */
  private var activeTrip: ActiveTrip? = null

  /**
   * Driving time since the last rest long enough to reach restResetMinutes; checkReminder compares
   * it against the limit.
   */
  private var continuousMs = 0L
  private var restMs = 0L
  /**
   * Stop time counted only while a trip is open; when it reaches tripEndMinutes the trip is
   * closed.
   */
  private var consecutiveStopMs = 0L
  /**
   * Wall-clock time of the last processed fix, saved so restoreState can measure how long the
   * service was down.
   */
  private var lastSavedEpochMs = 0L
  private var lastPersistElapsedMs = 0L
  private var lastLocation: Location? = null
  /**
   * Zero means no fix yet, so the first fix gets a zero gap and adds no time.
   */
  private var lastLocationElapsedMs = 0L
  private var lastSpeedMps = 0f
  private var lastBearing: Float? = null
  private var lastAltitude: Double? = null
  private var lastAccuracy: Float? = null
  private var satelliteCount = 0
  private var gpsEnabled = true
  /**
   * Each reminder fires once per driving stretch; the flags are cleared only when rest reaches the
   * reset time.
   */
  private var warnedSoon = false
  private var warnedLimit = false

  /**
   * Channels must exist before startForeground posts its notification on CHANNEL_TRACKING. State
   * is restored before GPS starts so the first fix adds to the restored counters.
   */
  override fun onCreate() {
    super.onCreate()
    isRunning = true
    repository = DriveRepository(this)
    settings = SettingsStore(this)
    notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    createChannels()
    restoreState()
    startForeground(NOTIFICATION_TRACKING, trackingNotification())
    startGps()
  }

  /**
   * A null intent, as on a sticky restart, or any other action just keeps the service running.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The trip ends at the current time. START_NOT_STICKY keeps the system from recreating the
    // service after it stops itself.
    if (intent?.action == ACTION_STOP) {
      finishTripIfNeeded(System.currentTimeMillis())
      persist(force = true)
      stopSelf()
      return START_NOT_STICKY
    }
    // Closes the open trip, which is stored only if it meets the minimums, and clears the stop
    // counter. continuousMs and the day's totals are kept.
    if (intent?.action == ACTION_RESET_TRIP) {
      finishTripIfNeeded(System.currentTimeMillis())
      activeTrip = null
      consecutiveStopMs = 0L
      persist(force = true)
      broadcastState()
    }
    return START_STICKY
  }

  private fun startGps() {
    // Without fine location permission no updates are requested, so the service stays in the
    // foreground but receives no fixes.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      TelemetryManager.recordGpsError(this, "gps_permission_missing")
      broadcastState()
      return
    }

    // A disabled provider is only recorded; updates are still requested so fixes resume once the
    // user enables GPS.
    gpsEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
    if (!gpsEnabled) {
      TelemetryManager.recordGpsError(this, "gps_provider_disabled")
    }

    runCatching {
      // Asks for a fix about every second with no minimum distance, delivered on the main looper.
      locationManager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        1_000L,
        0f,
        this,
        Looper.getMainLooper(),
      )
    }.onFailure { error ->
      TelemetryManager.recordGpsError(this, "gps_request_failed", error)
    }

    registerGnss()
  }

  private fun registerGnss() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return
    }
    runCatching {
      // API 30 and later take an Executor; older releases take a Handler.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        locationManager.registerGnssStatusCallback(mainExecutor, gnssCallback)
      } else {
        locationManager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
      }
    }.onFailure { error ->
      TelemetryManager.recordGpsError(this, "gnss_callback_failed", error)
    }
  }

  override fun onLocationChanged(location: Location) {
    gpsEnabled = true
    val now = SystemClock.elapsedRealtime()
    val nowEpoch = System.currentTimeMillis()
    rolloverDayIfNeeded()

    val previous = lastLocation
    // The gap is clamped to 0..60 s. After a 90 s outage deltaMs is 60,000, so a long gap adds at
    // most one minute of driving or rest.
    val deltaMs = if (lastLocationElapsedMs > 0L) {
      (now - lastLocationElapsedMs).coerceIn(0L, 60_000L)
    } else {
      0L
    }
    // Used only when the fix carries no speed of its own: 30 m over 2,000 ms gives 15 m/s.
    val computedSpeed = if (previous != null && deltaMs > 0L) {
      previous.distanceTo(location) / (deltaMs / 1000f)
    } else {
      0f
    }
    val measuredSpeed = when {
      location.hasSpeed() -> location.speed
      computedSpeed.isInfinite() || computedSpeed.isNaN() -> 0f
      else -> computedSpeed
    }.coerceIn(0f, MAX_REASONABLE_SPEED_MPS)
    // Exactly 1.4 m/s counts as moving.
    val moving = measuredSpeed >= MOVING_THRESHOLD_MPS

    // The unclamped gap is passed on purpose. On the first fix previous is null, so the zero
    // lastLocationElapsedMs does no harm.
    val segmentDistance = plausibleDistance(previous, location, now - lastLocationElapsedMs, moving)
    // A new trip starts at this fix's wall time, yet it is still credited with the gap leading up
    // to the fix as driving.
    if (moving) {
      if (activeTrip == null) {
        activeTrip = ActiveTrip(startEpochMs = nowEpoch)
      }
      if (deltaMs > 0L) {
        continuousMs += deltaMs
        daily = daily.copy(
          drivingMs = daily.drivingMs + deltaMs,
          longestContinuousMs = daily.longestContinuousMs.coerceAtLeast(continuousMs),
        )
        activeTrip?.drivingMs = (activeTrip?.drivingMs ?: 0L) + deltaMs
      }
      // Any moving fix zeroes both counters, so short stops never add up across movement.
      restMs = 0L
      consecutiveStopMs = 0L
    } else if (deltaMs > 0L) {
      // Rest grows even with no trip open; stop time goes to the trip and the day only while a
      // trip is open.
      restMs += deltaMs
      if (activeTrip != null) {
        consecutiveStopMs += deltaMs
        activeTrip?.stoppedMs = (activeTrip?.stoppedMs ?: 0L) + deltaMs
        daily = daily.copy(stoppedMs = daily.stoppedMs + deltaMs)
      }
      val restResetMs = settings.restResetMinutes * 60_000L
      // Re-arms both reminders. restMs itself keeps growing until the next moving fix.
      if (restMs >= restResetMs) {
        continuousMs = 0L
        warnedSoon = false
        warnedLimit = false
      }
      val tripEndMs = settings.tripEndMinutes * 60_000L
      if (activeTrip != null && consecutiveStopMs >= tripEndMs) {
        // Ends the trip when the stop began. With tripEndMinutes 5 the end time is nowEpoch minus
        // 300,000 ms; that stop time stays in the trip's stoppedMs.
        finishTripIfNeeded(nowEpoch - consecutiveStopMs)
        consecutiveStopMs = 0L
      }
    }

    // Distance from a stationary fix still counts when plausibleDistance accepts it, and it goes
    // into the day's total even with no trip open.
    if (segmentDistance > 0.0) {
      activeTrip?.distanceM = (activeTrip?.distanceM ?: 0.0) + segmentDistance
      daily = daily.copy(distanceM = daily.distanceM + segmentDistance)
    }
    if (moving && measuredSpeed > 0f) {
      activeTrip?.maxSpeedMps = maxOf(activeTrip?.maxSpeedMps ?: 0f, measuredSpeed)
      daily = daily.copy(maxSpeedMps = maxOf(daily.maxSpeedMps, measuredSpeed))
    }

    lastLocation = location
    lastLocationElapsedMs = now
    lastSpeedMps = measuredSpeed
    // Below 1.5 m/s the bearing is noisy, so the previous one is kept. Altitude and accuracy also
    // keep their last known values.
    if (location.hasBearing() && measuredSpeed >= 1.5f) {
      lastBearing = location.bearing
    }
    if (location.hasAltitude()) {
      lastAltitude = location.altitude
    }
    if (location.hasAccuracy()) {
      lastAccuracy = location.accuracy
    }
    // This is the time of the fix, not of the last write; persist saves it as the downtime
    // reference.
    lastSavedEpochMs = nowEpoch

    // Reminders are checked only after the counters include this fix.
    checkReminder()
    persist()
    broadcastState()
  }

  // Ignores fixes that are inaccurate, jittery, too far apart or imply an impossible speed.
  private fun plausibleDistance(previous: Location?, current: Location, deltaMs: Long, moving: Boolean): Double {
    // The first fix, a zero gap and gaps over 60 s add no distance. onLocationChanged passes the
    // gap before its clamp, so a 61 s gap arrives here as 61,000 ms and is dropped.
    if (previous == null || deltaMs <= 0L || deltaMs > 60_000L) return 0.0
    // A fix whose accuracy radius is over 60 m rejects the segment at either end; a fix without
    // accuracy passes.
    if ((previous.hasAccuracy() && previous.accuracy > 60f) || (current.hasAccuracy() && current.accuracy > 60f)) return 0.0
    val distance = previous.distanceTo(current).toDouble()
    // Moves of 1.5 m or less count as jitter, and jumps over 2 km count as glitches.
    if (distance <= 1.5 || distance > 2_000.0) return 0.0
    // 900 m in 10 s gives 90 m/s, which is over the cap, so the segment is dropped.
    val derivedSpeed = distance / (deltaMs / 1000.0)
    if (derivedSpeed > MAX_REASONABLE_SPEED_MPS.toDouble()) return 0.0
    if (!moving && derivedSpeed < 1.0) return 0.0
    return distance
  }

  /**
   * Trips under both 100 m and 60 s of driving are discarded, but activeTrip is still cleared and
   * the day is saved. The start time doubles as the trip id, and the end is never earlier than the
   * start.
   */
  private fun finishTripIfNeeded(endEpochMs: Long) {
    val trip = activeTrip ?: return
    if (trip.distanceM >= MIN_TRIP_DISTANCE_M || trip.drivingMs >= MIN_TRIP_DRIVING_MS) {
      repository.addTrip(
        TripStats(
          startEpochMs = trip.startEpochMs,
          id = trip.startEpochMs,
          endEpochMs = endEpochMs.coerceAtLeast(trip.startEpochMs),
          distanceM = trip.distanceM,
          drivingMs = trip.drivingMs,
          stoppedMs = trip.stoppedMs,
          maxSpeedMps = trip.maxSpeedMps,
        ),
      )
      // The trip counts in the current day, even if it began on an earlier date.
      daily = daily.copy(
        tripCount = daily.tripCount + 1,
        longestTripM = maxOf(daily.longestTripM, trip.distanceM),
      )
    }
    activeTrip = null
    repository.saveDaily(daily)
  }

  /**
   * The finished day is saved under its own date before the switch. Loading any stored record for
   * the new date lets a restart on the same day continue its totals. An open trip continues across
   * midnight, and its later counts go into the new day.
   */
  private fun rolloverDayIfNeeded() {
    val today = LocalDate.now()
    if (today == currentDate) return
    repository.saveDaily(daily)
    if (settings.dailySummaryNotification && (daily.distanceM > 0.0 || daily.drivingMs > 0L)) {
      notifyDailySummary(daily)
    }
    currentDate = today
    daily = repository.getDaily(today.toString()) ?: DailyStats(today.toString())
  }

  /**
   * With reminderHours 2 and warningLeadMinutes 15, the limit is 7,200,000 ms and the warning
   * starts at 6,300,000 ms. At 6,400,000 ms, 800,000 ms remain, which shows as 13 minutes. A value
   * of zero hours turns reminders off, and a lead of zero turns off the early warning.
   */
  private fun checkReminder() {
    val hours = settings.reminderHours
    if (hours <= 0f) return
    val limitMs = (hours * 3_600_000L).toLong()
    val warningMs = settings.warningLeadMinutes * 60_000L
    // The limit is checked first, so one fix never posts both notifications.
    if (!warnedLimit && continuousMs >= limitMs) {
      warnedLimit = true
      notifyReminder(
        title = getString(R.string.driver_break_now),
        text = getString(R.string.driver_break_now_detail),
        id = NOTIFICATION_REMINDER_LIMIT,
      )
    } else if (!warnedSoon && warningMs > 0 && continuousMs >= (limitMs - warningMs).coerceAtLeast(0L)) {
      warnedSoon = true
      val remainingMs = (limitMs - continuousMs).coerceAtLeast(0L)
      // Rounds down but never shows fewer than one minute.
      val minutes = (remainingMs / 60_000L).coerceAtLeast(1L)
      notifyReminder(
        title = getString(R.string.driver_break_soon),
        text = getString(R.string.driver_break_soon_detail, minutes),
        id = NOTIFICATION_REMINDER_SOON,
      )
    }
  }

  private fun restoreState() {
    currentDate = LocalDate.now()
    // The day's totals load even when no saved state exists; the counters then stay zero.
    daily = repository.getDaily(currentDate.toString()) ?: DailyStats(currentDate.toString())
    val state = repository.loadState() ?: return
    continuousMs = state.continuousMs
    restMs = state.restMs
    consecutiveStopMs = state.consecutiveStopMs
    activeTrip = state.activeTrip
    lastSavedEpochMs = state.lastSavedEpochMs

    val nowEpoch = System.currentTimeMillis()
    // The time the service was down counts as rest, and as stop time while a trip is open. A wall
    // clock that went backwards counts as zero.
    val elapsedSinceSave = (nowEpoch - state.lastSavedEpochMs).coerceAtLeast(0L)
    restMs += elapsedSinceSave
    if (activeTrip != null) consecutiveStopMs += elapsedSinceSave
    // Saved at 10:00 and restarted at 10:20 with restResetMinutes 15: restMs gains 1,200,000 ms,
    // which reaches 900,000, so continuous driving and the warnings reset.
    if (restMs >= settings.restResetMinutes * 60_000L) {
      continuousMs = 0L
      restMs = 0L
      warnedSoon = false
      warnedLimit = false
    }
    // A trip whose stop, downtime included, reached the trip-end time is closed at the last save
    // time, not at the restart time.
    if (activeTrip != null && consecutiveStopMs >= settings.tripEndMinutes * 60_000L) {
      finishRecoveredTrip(state.lastSavedEpochMs)
    }
  }

  /**
   * Unlike finishTripIfNeeded, this credits the trip to the local date of its end time, which may
   * not be today, and writes that record straight to the repository.
   */
  private fun finishRecoveredTrip(endEpochMs: Long) {
    val trip = activeTrip ?: return
    if (trip.distanceM >= MIN_TRIP_DISTANCE_M || trip.drivingMs >= MIN_TRIP_DRIVING_MS) {
      repository.addTrip(
        TripStats(
          startEpochMs = trip.startEpochMs,
          id = trip.startEpochMs,
          endEpochMs = endEpochMs.coerceAtLeast(trip.startEpochMs),
          distanceM = trip.distanceM,
          drivingMs = trip.drivingMs,
          stoppedMs = trip.stoppedMs,
          maxSpeedMps = trip.maxSpeedMps,
        ),
      )
      val date = Instant.ofEpochMilli(endEpochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
      val existing = repository.getDaily(date) ?: DailyStats(date)
      repository.saveDaily(
        existing.copy(
          tripCount = existing.tripCount + 1,
          longestTripM = maxOf(existing.longestTripM, trip.distanceM),
        ),
      )
      // Reloads the in-memory day only when the trip was credited to it, so the next save doesn't
      // overwrite the new count.
      if (date == daily.date) {
        daily = repository.getDaily(date) ?: daily
      }
    }
    activeTrip = null
  }

  /**
   * Unforced calls write at most once per 10 s of monotonic time. Because lastPersistElapsedMs
   * starts at zero, the first call writes unless the device booted less than 10 s ago.
   */
  private fun persist(force: Boolean = false) {
    val now = SystemClock.elapsedRealtime()
    if (!force && now - lastPersistElapsedMs < 10_000L) return
    lastPersistElapsedMs = now
    repository.saveDaily(daily)
    repository.saveState(
      PersistedDriveState(
        continuousMs = continuousMs,
        restMs = restMs,
        consecutiveStopMs = consecutiveStopMs,
        lastSavedEpochMs = if (lastSavedEpochMs > 0L) lastSavedEpochMs else System.currentTimeMillis(),
        activeTrip = activeTrip,
      ),
    )
  }

  /**
   * Only this package receives the broadcast. Unknown bearing, altitude and accuracy are sent as
   * NaN, and trip fields are zero when no trip is open.
   */
  private fun broadcastState() {
    val tripSnapshot = activeTrip
    sendBroadcast(
      Intent(ACTION_STATE)
        .setPackage(packageName)
        .putExtra(EXTRA_SPEED_MPS, lastSpeedMps)
        .putExtra(EXTRA_BEARING, lastBearing ?: Float.NaN)
        .putExtra(EXTRA_ALTITUDE, lastAltitude ?: Double.NaN)
        .putExtra(EXTRA_ACCURACY, lastAccuracy ?: Float.NaN)
        .putExtra(EXTRA_SATELLITES, satelliteCount)
        .putExtra(EXTRA_GPS_ENABLED, gpsEnabled)
        .putExtra(EXTRA_TRIP_DISTANCE_M, tripSnapshot?.distanceM ?: 0.0)
        .putExtra(EXTRA_TRIP_DRIVING_MS, tripSnapshot?.drivingMs ?: 0L)
        .putExtra(EXTRA_TRIP_STOPPED_MS, tripSnapshot?.stoppedMs ?: 0L)
        .putExtra(EXTRA_TRIP_MAX_MPS, tripSnapshot?.maxSpeedMps ?: 0f)
        .putExtra(EXTRA_CONTINUOUS_MS, continuousMs)
        .putExtra(EXTRA_DAY_DISTANCE_M, daily.distanceM)
        .putExtra(EXTRA_DAY_DRIVING_MS, daily.drivingMs)
        .putExtra(EXTRA_DAY_TRIPS, daily.tripCount)
        .putExtra(EXTRA_DAY_MAX_MPS, daily.maxSpeedMps),
    )
  }

  /**
   * The tracking channel is low importance for the ongoing notification, and the reminder channel
   * is high so break warnings alert.
   */
  private fun createChannels() {
    val tracking = NotificationChannel(
      CHANNEL_TRACKING,
      getString(R.string.tracking_channel),
      NotificationManager.IMPORTANCE_LOW,
    ).apply { description = getString(R.string.tracking_channel_desc) }
    notificationManager.createNotificationChannel(tracking)

    val reminder = NotificationChannel(
      CHANNEL_REMINDERS,
      getString(R.string.reminder_channel),
      NotificationManager.IMPORTANCE_HIGH,
    ).apply { description = getString(R.string.reminder_channel_desc) }
    notificationManager.createNotificationChannel(reminder)
  }

  private fun contentIntent(): PendingIntent {
    val intent = Intent(this, MainActivity::class.java)
    // Every notification shares request code 0, so they all use one PendingIntent that opens
    // MainActivity.
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * Ongoing, so the user can't swipe it away while tracking runs.
   */
  private fun trackingNotification(): Notification {
    return NotificationCompat.Builder(this, CHANNEL_TRACKING)
      .setSmallIcon(R.drawable.ic_by_drive)
      .setContentTitle(getString(R.string.tracking_notification_title))
      .setContentText(getString(R.string.tracking_notification_text))
      .setContentIntent(contentIntent())
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .build()
  }

  /**
   * Each reminder type has a fixed id, so posting it again replaces the earlier one.
   */
  private fun notifyReminder(title: String, text: String, id: Int) {
    notificationManager.notify(
      id,
      NotificationCompat.Builder(this, CHANNEL_REMINDERS)
        .setSmallIcon(R.drawable.ic_by_drive)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(contentIntent())
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .build(),
    )
  }

  /**
   * Posted on the low-importance tracking channel, so the summary shows without a high-priority
   * alert.
   */
  private fun notifyDailySummary(stats: DailyStats) {
    val text = getString(
      R.string.daily_summary_text,
      Units.distance(this, stats.distanceM),
      TimeUtils.duration(stats.drivingMs),
      stats.tripCount,
    )
    notificationManager.notify(
      NOTIFICATION_DAILY,
      NotificationCompat.Builder(this, CHANNEL_TRACKING)
        .setSmallIcon(R.drawable.ic_by_drive)
        .setContentTitle(getString(R.string.daily_summary_title))
        .setContentText(text)
        .setContentIntent(contentIntent())
        .setAutoCancel(true)
        .build(),
    )
  }

  /**
   * Only the GPS provider changes gpsEnabled; other providers just trigger a rebroadcast.
   */
  override fun onProviderEnabled(provider: String) {
    if (provider == LocationManager.GPS_PROVIDER) {
      gpsEnabled = true
    }
    broadcastState()
  }

  override fun onProviderDisabled(provider: String) {
    if (provider == LocationManager.GPS_PROVIDER) {
      gpsEnabled = false
      TelemetryManager.recordGpsError(this, "gps_provider_disabled")
    }
    broadcastState()
  }

  @Deprecated("Deprecated in Android API but still part of LocationListener for older devices")
  @Suppress("DEPRECATION")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

  /**
   * Saves first, while the counters are still current. Each removal is wrapped so that one failure
   * doesn't stop the rest of the shutdown.
   */
  override fun onDestroy() {
    persist(force = true)
    runCatching { locationManager.removeUpdates(this) }
    runCatching { locationManager.unregisterGnssStatusCallback(gnssCallback) }
    isRunning = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * The EXTRA keys name the fields of every ACTION_STATE broadcast.
   */
  companion object {
    const val ACTION_STOP = "com.lorrizo.drive.STOP"
    const val ACTION_RESET_TRIP = "com.lorrizo.drive.RESET_TRIP"
    const val ACTION_STATE = "com.lorrizo.drive.STATE"

    const val EXTRA_SPEED_MPS = "speed_mps"
    const val EXTRA_BEARING = "bearing"
    const val EXTRA_ALTITUDE = "altitude"
    const val EXTRA_ACCURACY = "accuracy"
    const val EXTRA_SATELLITES = "satellites"
    const val EXTRA_GPS_ENABLED = "gps_enabled"
    const val EXTRA_TRIP_DISTANCE_M = "trip_distance_m"
    const val EXTRA_TRIP_DRIVING_MS = "trip_driving_ms"
    const val EXTRA_TRIP_STOPPED_MS = "trip_stopped_ms"
    const val EXTRA_TRIP_MAX_MPS = "trip_max_mps"
    const val EXTRA_CONTINUOUS_MS = "continuous_ms"
    const val EXTRA_DAY_DISTANCE_M = "day_distance_m"
    const val EXTRA_DAY_DRIVING_MS = "day_driving_ms"
    const val EXTRA_DAY_TRIPS = "day_trips"
    const val EXTRA_DAY_MAX_MPS = "day_max_mps"

    private const val CHANNEL_TRACKING = "by_drive_tracking"
    private const val CHANNEL_REMINDERS = "by_drive_reminders"
    private const val NOTIFICATION_TRACKING = 1001
    private const val NOTIFICATION_REMINDER_SOON = 1002
    private const val NOTIFICATION_REMINDER_LIMIT = 1003
    private const val NOTIFICATION_DAILY = 1004
    /**
     * 1.4 m/s is about 5 km/h; below it a fix counts as stopped.
     */
    private const val MOVING_THRESHOLD_MPS = 1.4f
    private const val MIN_TRIP_DISTANCE_M = 100.0
    private const val MIN_TRIP_DRIVING_MS = 60_000L
    /**
     * 80 m/s is 288 km/h; it caps both reported speed and accepted segments.
     */
    private const val MAX_REASONABLE_SPEED_MPS = 80f

    /**
     * Volatile, so isRunning() can read the flag from threads other than the main one.
     */
    @Volatile
    private var isRunning = false

    fun isRunning(): Boolean = isRunning
  }
}
