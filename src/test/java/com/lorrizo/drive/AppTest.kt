package com.lorrizo.drive

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorrizo.drive.data.DailyStats
import com.lorrizo.drive.data.DriveRepository
import com.lorrizo.drive.data.SettingsStore
import com.lorrizo.drive.data.TripStats
import com.lorrizo.drive.stubs.StubServer
import com.lorrizo.drive.service.DriveTrackingService
import com.lorrizo.drive.ui.CompassDialView
import com.lorrizo.drive.ui.HistoryActivity
import com.lorrizo.drive.ui.SettingsActivity

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = SettingsStore(app)
    /** Every launch uploads telemetry: the stand-in keeps it on loopback and refuses it, so counts stay. */
    private val server = StubServer().apply { postStatus = 503 }

    /**
     * AppCompat keeps every open screen in a static list that outlives a test, and a night-mode
     * change recreates them all; screens of earlier tests must not be recreated in this one.
     */
    @Before
    @After
    fun forgetScreens() {
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.let { (it.get(null) as MutableCollection<*>).clear() }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @After
    fun stopServer() = server.close()

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun stat(activity: MainActivity, id: Int): String =
        activity.findViewById<View>(id).findViewById<TextView>(R.id.txtValue).text.toString()

    @Test
    fun launcherOpensMainScreenAndStartsTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        store.themeMode = SettingsStore.ThemeMode.DARK
        val activity = launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("0", stat(activity, R.id.statTrip))
        assertEquals("0:00", stat(activity, R.id.statDriveTime))
        assertEquals("0 km/h", stat(activity, R.id.statMax))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(1, app.getSharedPreferences("bydrive_telemetry_v1", 0).getInt("launches", 0))
        assertEquals(DriveTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The update check waits 1.5 s after the screen opens.
        val updatePrefs = app.getSharedPreferences("bydrive_update", 0)
        assertFalse(updatePrefs.contains("last_check"))
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1500))
        assertTrue(updatePrefs.contains("last_check"))
    }

    @Test
    fun startRespectsPermissionAutoStartAndUnits() {
        store.units = SettingsStore.Units.IMPERIAL
        val prompted = launch()
        assertEquals("0 mph", stat(prompted, R.id.statAverage))
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(prompted).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)
        store.autoStartTracking = false
        store.keepScreenOn = false
        val quiet = launch()
        assertNull(shadowOf(quiet).lastRequestedPermission)
        assertTrue(quiet.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun longPressOnResetOpensHistoryOfDrivenDaysAndTrips() {
        store.autoStartTracking = false
        val repository = DriveRepository(app)
        repository.saveDaily(DailyStats("2026-12-17", distanceM = 12_000.0, drivingMs = 1_200_000, tripCount = 1))
        repository.saveDaily(DailyStats("2026-12-16"))
        repository.addTrip(TripStats(1L, 1L, 2L, 12_000.0, 1_200_000, 0, 20f))
        val main = launch()
        main.findViewById<View>(R.id.btnResetTrip).performLongClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, intent.component!!.className)
        val history = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.recyclerHistory)
        ShadowLooper.idleMainLooper()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("12.0 km  •  20 min  •  36 km/h avg", list.getChildAt(0).findViewById<TextView>(R.id.txtLine1).text.toString())
        history.findViewById<Button>(R.id.btnTrips).performClick()
        assertEquals("Trips", history.findViewById<TextView>(R.id.txtHistoryTitle).text.toString())
        assertEquals(1, list.adapter!!.itemCount)
        app.getSharedPreferences("by_drive_data", 0).edit().clear().commit()
        val empty = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.txtEmpty).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.recyclerHistory).visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h800dp")
    fun settingsSavesEveryFieldWithDefaultsForBadNumbers() {
        store.autoStartTracking = false
        val main = launch()
        main.findViewById<View>(R.id.btnSettings).performClick()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val screen = controller.get()
        assertEquals("Version 1.0.0", screen.findViewById<TextView>(R.id.txtVersion).text.toString())
        screen.findViewById<Spinner>(R.id.spinnerUnits).setSelection(1)
        screen.findViewById<EditText>(R.id.editReminderHours).setText("")
        screen.findViewById<EditText>(R.id.editWarningLead).setText("x")
        screen.findViewById<EditText>(R.id.editRestReset).setText("20")
        screen.findViewById<EditText>(R.id.editTripEnd).setText("7.5")
        listOf(R.id.switchAutoStart, R.id.switchKeepScreen, R.id.switchAutoResumeMusic, R.id.switchDailySummary)
            .forEach { screen.findViewById<SwitchCompat>(it).toggle() }
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(SettingsStore.Units.IMPERIAL, store.units)
        assertEquals(4f, store.reminderHours)
        assertEquals(listOf(5, 20, 10), listOf(store.warningLeadMinutes, store.restResetMinutes, store.tripEndMinutes))
        assertEquals(listOf(true, false, false, false), listOf(store.autoStartTracking, store.keepScreenOn, store.autoResumeMusic, store.dailySummaryNotification))
        // Only a theme change recreates the screen in the new night mode, and both modes read well.
        assertFalse(screen.isDestroyed)
        screen.findViewById<Spinner>(R.id.spinnerTheme).setSelection(1)
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        ShadowLooper.idleMainLooper()
        val dark = controller.get()
        assertNotEquals(screen, dark)
        assertReadable(dark)
        dark.findViewById<Spinner>(R.id.spinnerTheme).setSelection(2)
        dark.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(SettingsStore.ThemeMode.LIGHT, store.themeMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        ShadowLooper.idleMainLooper()
        assertNotEquals(dark, controller.get())
        assertReadable(controller.get())
    }

    /**
     * Draws the screen and fails when the units spinner's text or a button label has less than the
     * 4.5:1 contrast of readable text with what lies under it, the colour most of its pixels show.
     * For example, near-white on light grey is about 1.3:1.
     */
    private fun assertReadable(screen: SettingsActivity) {
        ShadowLooper.idleMainLooper()
        val root = screen.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val units = screen.findViewById<Spinner>(R.id.spinnerUnits).selectedView as TextView
        for (view in listOf(units, screen.findViewById<Button>(R.id.btnSave), screen.findViewById<Button>(R.id.btnCheckUpdate))) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val under = (0 until view.width * view.height).groupingBy { shot.getPixel(at[0] + it % view.width, at[1] + it / view.width) }.eachCount().maxBy { it.value }.key
            val (light, dark) = listOf(view.currentTextColor, under).map { Color.luminance(it) + .05f }.sortedDescending()
            assertTrue("${view.text}: ${light / dark}:1", light / dark >= 4.5f)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun compassNeedlePointsAtBearingAndNorthWithoutOne() {
        val dial = CompassDialView(app).apply { measure(200, 200); layout(0, 0, 200, 200) }
        val accent = app.getColor(R.color.by_accent)
        // The needle's tip lies 0.60 r from the centre (r = 84 px), so 40 px out is inside it.
        fun needleAt(bearing: Float?, x: Int, y: Int): Boolean {
            dial.setBearing(bearing)
            val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
            dial.draw(Canvas(bitmap))
            return bitmap.getPixel(x, y) == accent
        }
        assertTrue(needleAt(90f, 140, 100))
        assertFalse(needleAt(90f, 100, 60))
        assertTrue(needleAt(Float.NaN, 100, 60))
        assertTrue(needleAt(null, 100, 60))
    }
}
