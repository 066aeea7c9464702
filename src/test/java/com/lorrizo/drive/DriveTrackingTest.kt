/*
 * Drives MainActivity and DriveTrackingService together under Robolectric. open launches the
 * activity and service creates the service it asked for. fix then feeds GPS fixes while pass moves
 * the main looper's clock, so the service's time-based rules run as on a real drive. lat and t
 * accumulate across calls within one test, so each fix is placed relative to the previous one.
 * Assertions read the screen's texts and colours, the gauge's private fields, notifications by id,
 * the last ACTION_STATE broadcast and the trips and days that DriveRepository stores.
 */
package com.lorrizo.drive

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorrizo.drive.data.DriveRepository
import com.lorrizo.drive.data.SettingsStore
import com.lorrizo.drive.service.DriveTrackingService
import com.lorrizo.drive.stubs.StubServer
import com.lorrizo.drive.ui.HistoryActivity
import com.lorrizo.drive.ui.SpeedGaugeView

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Tracking, trips, reminders and the live display, run from the main screen with GPS fed by Robolectric's location shadow. */
@RunWith(RobolectricTestRunner::class)
// Instrumented, the service's System.currentTimeMillis() follows Robolectric's clock as elapsedRealtime() does.
@Config(instrumentedPackages = ["com.lorrizo.drive.service"])
class DriveTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val settings get() = SettingsStore(app)
    private val repo get() = DriveRepository(app)
    private val zone = TimeZone.getDefault()
    private lateinit var stub: StubServer
    private lateinit var main: MainActivity
    private var svc: ServiceController<DriveTrackingService>? = null
    private var lat = 0.0
    private var t = 0L

    // The clock starts now, so trips fall on LocalDate.now()'s day; telemetry posts go to the
    // loopback stand-in, refused so the local counters stay as counted.
    @Before fun setUp() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        stub = StubServer().apply { postStatus = 500 }
        // Granted before any launch so MainActivity can start tracking without asking;
        // deniedLocationShowsToastAndCountsGpsError revokes them again.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
    }

    // isRunning is static: a service left running would leak into the next test.
    @After fun tearDown() {
        if (DriveTrackingService.isRunning()) svc?.destroy()
        // dayRolloverSavesDayAndPostsSummaryWhenEnabled changes the default zone, and this puts it
        // back for later tests.
        TimeZone.setDefault(zone)
        stub.close()
    }

    private fun open() {
        // The launcher intent plus setup() runs create, start and resume, as a tap on the app icon
        // would.
        main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    }

    // Android would create the service MainActivity asked for; Robolectric leaves that to the test.
    private fun service() {
        // nextStartedService is the intent MainActivity sent; startCommand(0, 1) delivers it with
        // no flags as start id 1, and idle() runs what onCreate and onStartCommand posted.
        svc = Robolectric.buildService(DriveTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Moves Robolectric's clock to s seconds after the last step; the few ms each drawn frame adds are absorbed.
    private fun pass(s: Long) {
        // t is pinned on first use, so every later step is counted from one origin rather than
        // from a clock that frames keep nudging forward.
        if (t == 0L) t = SystemClock.elapsedRealtime()
        t += s * 1000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - SystemClock.elapsedRealtime()))
    }

    // A GPS fix s seconds after the last step, m metres further north (110,574 m a degree at the equator).
    private fun fix(s: Long, m: Double, mps: Float, acc: Float = 5f) {
        pass(s)
        lat += m / 110_574.27
        gps.simulateLocation(Location(GPS_PROVIDER).apply {
            // Each fix is stamped with the clock it is made at, so the service sees fixes exactly
            // s seconds apart.
            latitude = lat; speed = mps; accuracy = acc; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /**
     * 1500 m a minute is 25 m/s, which is 90 km/h, so each minute of drive() adds 1.5 km at the
     * speed the fix reports.
     */
    private fun drive(min: Int, m: Double = 1500.0) = repeat(min) { fix(60, m, 25f) }
    private fun stop(min: Int) = repeat(min) { fix(60, 0.0, 0f) }
    /**
     * Throws if the service has not broadcast its state yet.
     */
    private fun state() = shadowOf(app).broadcastIntents.last { it.action == DriveTrackingService.ACTION_STATE }
    private fun tv(id: Int) = main.findViewById<TextView>(id)
    private fun cont() = tv(R.id.txtContinuousValue).text.toString()
    /**
     * Reads the notification with that id as "title: text", or null when none is posted.
     */
    private fun note(id: Int) = shadowOf(nm).getNotification(id)?.extras?.run { "${getString("android.title")}: ${getString("android.text")}" }
    private fun stats() = listOf(R.id.statTrip, R.id.statDriveTime, R.id.statAverage, R.id.statMax)
        .map { main.findViewById<View>(it).findViewById<TextView>(R.id.txtValue).text.toString() }
    // The gauge keeps what it draws (speed, max) in private fields.
    private fun gauge(f: String) = SpeedGaugeView::class.java.getDeclaredField(f).apply { isAccessible = true }.getInt(main.findViewById(R.id.gaugeSpeed))
    private fun assertLook(v: TextView, text: String, color: Int) {
        assertEquals(text, v.text.toString())
        assertEquals(ContextCompat.getColor(main, color), v.currentTextColor)
    }

    private fun gnss(vararg used: Boolean) = GnssStatus.Builder().apply {
        // One GPS satellite per flag, numbered from 1, and each flag sets whether that satellite
        // is used in the fix.
        used.forEachIndexed { i, u -> addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, u, false, 0f, false, 0f) }
    }.build()

    @Test fun trackingButtonStartsAndStopsServiceAndShowsGpsState() {
        // With auto-start off, the launch itself starts no service, as the assertNull below
        // checks.
        settings.autoStartTracking = false
        gps.setProviderEnabled(GPS_PROVIDER, false)
        open()
        val button = tv(R.id.btnTracking)
        assertNull(shadowOf(app).nextStartedService)
        button.performClick()
        service()
        // Foreground notification id 1001 shows the service went foreground on start.
        assertEquals(1001, shadowOf(svc!!.get()).lastForegroundNotificationId)
        assertLook(button, "GPS off", R.color.by_danger)
        // The provider is on but no satellite status has arrived yet, so the button waits in the
        // warning colour.
        gps.setProviderEnabled(GPS_PROVIDER, true); idle()
        assertLook(button, "GPS…", R.color.by_warning)
        // Only satellites used in the fix count: three seen, two used.
        gps.simulateGnssStatus(gnss(true, false, true)); idle()
        assertLook(button, "GPS 2", R.color.by_success)
        button.performClick()
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals(DriveTrackingService.ACTION_STOP, stopIntent.action)
        // Robolectric does not route the stop intent, so the test hands it to onStartCommand
        // itself.
        svc!!.get().onStartCommand(stopIntent, 0, 2)
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
        svc!!.destroy()
        // One second lets the activity see that the service has stopped and redraw the button.
        pass(1)
        assertLook(button, "Stopped", R.color.by_text_muted)
    }

    @Test fun deniedLocationShowsToastAndCountsGpsError() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        open()
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // The user's answer comes back the way Android delivers it to the activity.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PERMISSION_DENIED })
        assertEquals(app.getString(R.string.permission_location_needed), ShadowToast.getTextOfLatestToast())
        // The denial is counted in the telemetry preferences even though no upload is checked
        // here.
        assertEquals(1, app.getSharedPreferences("bydrive_telemetry_v1", 0).getInt("gps_errors", 0))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun drivingFixesDriveTheLiveDisplayInKmhOrMph() {
        open(); service()
        fix(1, 0.0, 25f)
        // Ten minutes in all: nine at 1.5 km and 25 m/s, plus one at 30 m/s, which sets the 108
        // km/h maximum (30 × 3.6).
        drive(4); fix(60, 1500.0, 30f); drive(5)
        assertEquals("0:10", cont())
        assertEquals(42, main.findViewById<ProgressBar>(R.id.progressContinuous).progress)
        // 15 km in ten minutes is an average of 90 km/h.
        assertEquals(listOf("15.0 km", "0:10", "90 km/h", "108 km/h"), stats())
        assertEquals(listOf(90, 200), listOf(gauge("speed"), gauge("max")))
        settings.units = SettingsStore.Units.IMPERIAL
        drive(1)
        // After one more minute 16.5 km becomes 10.3 mi, 90 km/h becomes 56 mph and 108 km/h
        // becomes 67 mph; the gauge's scale also changes from 200 to 120.
        assertEquals(listOf("10.3 mi", "0:11", "56 mph", "67 mph"), stats())
        assertEquals(listOf(56, 120), listOf(gauge("speed"), gauge("max")))
    }

    @Test fun stopOfTripEndMinutesClosesTripShownInHistory() {
        open(); service()
        // Five minutes at 90 km/h (7.5 km), then nine stopped minutes, which are not yet enough to
        // end the trip.
        fix(1, 0.0, 25f); drive(5); stop(9)
        assertTrue(repo.getTrips().isEmpty())
        stop(1)
        // Closed when the stop began, five minutes after the start.
        val trip = repo.getTrips().single()
        assertEquals(300_000L, trip.endEpochMs - trip.startEpochMs)
        // A long click on reset opens history, which is read from the next started activity.
        main.findViewById<View>(R.id.btnResetTrip).performLongClick()
        val history = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        fun row(id: Int) = history.findViewById<RecyclerView>(R.id.recyclerHistory).getChildAt(0).findViewById<TextView>(id).text.toString()
        assertEquals("1 trips", row(R.id.txtTrips))
        assertEquals("7.5 km  •  5 min  •  90 km/h avg", row(R.id.txtLine1))
        // The trips toggle adds the maximum speed to each row.
        history.findViewById<View>(R.id.btnTrips).performClick(); idle()
        assertEquals("7.5 km  •  5 min  •  90 km/h avg  •  Max 90 km/h", row(R.id.txtLine1))
    }

    @Test fun tripKeptOnlyFrom100mOr60sOfDriving() {
        // A one-minute trip end, so each stop(1) closes the trip before it.
        settings.tripEndMinutes = 1
        open(); service()
        fix(1, 0.0, 0f)
        // The fix at 25 m/s counts the second since the stopped fix before it, so this trip is 59
        // s and 99 m, below both limits, and is dropped.
        fix(1, 0.0, 25f); fix(58, 99.0, 25f); stop(1)
        // 1 + 59 = 60 s of driving keeps this trip on time alone, although it covers only 50 m.
        fix(1, 0.0, 25f); fix(59, 50.0, 25f); stop(1)
        // 11 s but 100.5 m keeps this one on distance.
        fix(1, 0.0, 25f); fix(10, 100.5, 25f); stop(1)
        // Trips are listed newest first: the 100.5 m trip (11 s), then the 60 s trip.
        assertEquals(listOf(11_000L, 60_000L), repo.getTrips().map { it.drivingMs })
        assertEquals(1, repo.getTrips().count { it.distanceM > 100.0 })
    }

    @Test fun implausibleFixesAddNoDistance() {
        open(); service()
        fix(1, 0.0, 25f)
        fix(1, 1.0, 25f) // jitter
        fix(5, 100.0, 25f, acc = 80f) // poor accuracy
        fix(5, 100.0, 25f) // follows a poor fix
        fix(60, 2100.0, 25f) // jump over 2 km
        fix(10, 900.0, 25f) // 90 m/s
        fix(120, 1000.0, 25f) // gap over 60 s
        fix(10, 5.0, 0f) // slow drift while stopped
        // After the rejected steps, only this 200 m in 10 s (20 m/s, matching the fix's speed) is
        // counted.
        fix(10, 200.0, 20f)
        assertEquals(200.0, state().getDoubleExtra(DriveTrackingService.EXTRA_TRIP_DISTANCE_M, 0.0), 0.01)
    }

    @Test fun breakReminderNotifiesShowsBannersAndRearmsAfterRest() {
        // A 30-minute limit, with two stopped minutes needed to reset continuous time.
        settings.reminderHours = 0.5f; settings.restResetMinutes = 2
        open(); service()
        val banner = tv(R.id.txtReminder)
        // Distance 0 with speed 25: continuous time follows the reported speed, not movement.
        fix(1, 0.0, 25f); drive(24, 0.0)
        assertEquals(View.GONE, banner.visibility)
        assertNull(note(1002))
        // At 25 minutes, five before the limit, the warning notification and banner appear.
        drive(1, 0.0)
        assertEquals("Break soon: About 5 minutes until your break.", note(1002))
        assertLook(banner, "Break in 5 min", R.color.by_warning)
        drive(4, 0.0)
        assertNull(note(1003))
        // At 30 minutes the limit notification replaces the warning in the banner.
        drive(1, 0.0)
        assertEquals("Take a break now: You have reached your continuous driving limit.", note(1003))
        assertLook(banner, "Time for a break", R.color.by_danger)
        stop(1)
        // One stopped minute is short of the two-minute reset, so continuous time stays at 0:30.
        assertEquals("0:30", cont())
        stop(1)
        assertEquals("0:00", cont())
        assertEquals(View.GONE, banner.visibility)
        // Clears the old notifications, so the check after 25 more minutes proves the warning is
        // armed again.
        nm.cancelAll()
        fix(1, 0.0, 25f); drive(25, 0.0)
        assertTrue(note(1002)!!.startsWith("Break soon"))
    }

    @Test fun resetButtonClosesTrip() {
        open(); service()
        fix(1, 0.0, 25f); drive(2)
        main.findViewById<View>(R.id.btnResetTrip).performClick()
        assertEquals(app.getString(R.string.trip_reset_done), ShadowToast.getTextOfLatestToast())
        val reset = shadowOf(app).nextStartedService
        svc!!.get().onStartCommand(reset, 0, 2); idle()
        val trip = repo.getTrips().single()
        // The trip runs from its first driving fix for two minutes; the integer division absorbs
        // stray milliseconds.
        assertEquals(120L, (trip.endEpochMs - trip.startEpochMs) / 1000)
        // After the reset intent the live trip distance starts again from zero.
        assertEquals("0.0 km", stats()[0])
    }

    @Test fun restartedServiceRestoresStateAndClosesStaleTrip() {
        open(); service()
        // 7.5 km in five minutes, then five stopped minutes, which are less than the default trip
        // end.
        fix(1, 0.0, 25f); drive(5); stop(5)
        // Down two minutes: trip and continuous time carry on.
        svc!!.destroy(); pass(120); service()
        fix(1, 0.0, 25f); drive(1)
        // The restored trip gains one more minute: 7.5 + 1.5 = 9.0 km and six minutes of driving.
        assertEquals(listOf("9.0 km", "0:06"), stats().take(2))
        assertEquals("0:06", cont())
        // Five minutes of rest and eleven down clear continuous time; the trip, open past trip end, closes at its last fix.
        stop(5); svc!!.destroy(); pass(660); service()
        fix(1, 0.0, 0f)
        assertEquals(listOf("0.0 km", "0:00"), stats().take(2))
        assertEquals("0:00", cont())
        val trip = repo.getTrips().single()
        // The trip starts at the first fix (1 s) and ends at the last stopped fix (1082 s): 1 +
        // 300 + 300 + 120 + 1 + 60 + 300 = 1082, so 1081 s.
        assertEquals(1_081_000L, trip.endEpochMs - trip.startEpochMs)
        assertEquals(1, repo.getDaily(LocalDate.now().toString())!!.tripCount)
    }

    @Test fun dayRolloverSavesDayAndPostsSummaryWhenEnabled() {
        // Etc/GMT+12 is UTC−12 and Etc/GMT-14 is UTC+14; being 26 hours apart, they always fall on
        // different local dates, so switching zones forces a day change.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
        val day1 = LocalDate.now().toString()
        open(); service()
        fix(1, 0.0, 25f); drive(2)
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))
        drive(1)
        // Only the three kilometres driven before the switch are saved under day1; the minute
        // after it belongs to the new day.
        assertEquals(3000.0, repo.getDaily(day1)!!.distanceM, 5.0)
        assertEquals("Today's driving: 3.0 km in 2 min, 0 trips", note(1004))
        settings.dailySummaryNotification = false
        nm.cancelAll()
        // Switching back changes the local date again, so a second rollover runs, this time with
        // the summary turned off.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
        drive(1)
        assertNull(note(1004))
    }
}
