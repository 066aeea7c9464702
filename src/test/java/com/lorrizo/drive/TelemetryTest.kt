/*
 * Tests TelemetryManager's counters, stored in the "bydrive_telemetry_v1" preferences, and their
 * uploads to a local StubServer. Each launch builds MainActivity, which counts itself and may
 * queue an upload on the manager's static single-task executor; drain waits for that queue. poll
 * waits on the server's own thread for posts. age backdates stored timestamps, because the code
 * reads the host's real clock. Assertions compare the JSON bodies the server received with what is
 * left in the preferences.
 */
package com.lorrizo.drive

import android.content.Context
import android.content.pm.PackageManager
import android.view.View

import com.lorrizo.drive.data.SettingsStore
import com.lorrizo.drive.stubs.StubServer

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Telemetry counters and uploads, from MainActivity's launch to the ingest stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    /**
     * A getter, so each use sees the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("bydrive_telemetry_v1", Context.MODE_PRIVATE)

    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    // The manager's executor runs one task at a time: an empty task done means all before it are.
    private fun drain() {
        // The field is static, so get(null) reads it without an instance.
        val f = TelemetryManager::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (f.get(null) as ExecutorService).submit {}.get(10, TimeUnit.SECONDS)
    }

    private fun poll(ok: () -> Boolean) {
        // At most 500 checks 20 ms apart, which is about ten seconds before failing.
        repeat(500) { if (ok()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    // System.currentTimeMillis is the host's real clock under Robolectric: time passes by ageing
    // the stored timestamp instead.
    private fun age(key: String, hours: Long) = prefs.edit().putLong(key, prefs.getLong(key, 0) - hours * 3_600_000).commit()

    private fun StubServer.sent(path: String) = posts.filter { it.path == path }.map { JSONObject(it.body) }

    /**
     * The launch count of each telemetry post, in the order the server got them.
     */
    private fun StubServer.launches() = sent("/v1/telemetry").map { it.getJSONObject("daily").getInt("launches") }

    @Test
    fun launchPostsCountersAndDropsWhatWasSentAfter2xx() = StubServer().use { s ->
        SettingsStore(app).autoStartTracking = false
        // The server holds the first post on this latch until the test releases it.
        val hold = CountDownLatch(1).also { s.hold = it }
        launch()
        // The upload is held in the stand-in after its snapshot; a launch meanwhile must survive.
        poll { s.posts.isNotEmpty() }
        launch()
        hold.countDown()
        drain()
        val body = s.sent("/v1/telemetry").single()
        // Only the first launch was in the held snapshot; the launch made during the upload stays
        // counted afterwards.
        assertEquals(1, body.getJSONObject("daily").getInt("launches"))
        assertEquals(prefs.getString("install_id", null), body.getString("installId"))
        assertEquals(35, body.getInt("androidApi"))
        assertTrue(body.getString("model").isNotEmpty() && body.getInt("screenWidthPx") > 0 && body.getInt("densityDpi") > 0)
        assertEquals(1, prefs.getInt("launches", -1))
    }

    @Test
    fun refusedCountersAreResentAndTheIntervalGatesLaunches() = StubServer().use { s ->
        SettingsStore(app).autoStartTracking = false
        // A refused post keeps the counter at 1 for the next try.
        s.postStatus = 500
        launch(); drain()
        assertEquals(1, prefs.getInt("launches", -1))
        s.postStatus = 200
        launch(); drain()
        // The next accepted post carries the kept launch plus the new one, 2, and the counter
        // drops to 0.
        assertEquals(listOf(1, 2), s.launches())
        assertEquals(0, prefs.getInt("launches", -1))
        // Within 20 h of the accepted upload a launch only counts, unless an upload is forced.
        age("last_upload_ms", 19)
        launch(); drain()
        assertEquals(2, s.posts.size)
        // A forced upload ignores the interval and sends the one launch counted at 19 h.
        TelemetryManager.maybeUpload(app, force = true); drain()
        age("last_upload_ms", 20)
        launch(); drain()
        // Aged a further 20 h past that upload, a plain launch sends again with a count of 1.
        assertEquals(listOf(1, 2, 1, 1), s.launches())
        assertEquals(1, s.sent("/v1/telemetry").map { it.getString("installId") }.distinct().size)
    }

    @Test
    fun deniedLocationPostsOncePerCooldownAndCountsEachTime() = StubServer().use { s ->
        val a = launch() // asks for location, as tracking auto-starts
        drain()
        fun deny() {
            val r = shadowOf(a).lastRequestedPermission
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            drain()
        }
        val retry = { a.requireViewById<View>(R.id.btnTracking).performClick(); deny() }
        deny()
        retry()
        // One denial at launch and one on retry are both counted, but only one error post is sent.
        assertEquals(2, prefs.getInt("gps_errors", -1))
        val e = s.sent("/v1/error").single()
        assertEquals("gps_permission_denied", e.getString("errorCode"))
        assertEquals(prefs.getString("install_id", null), e.getString("installId"))
        // Moving the cooldown's timestamp six hours back lets the next denial post again.
        age("error_last_gps_permission_denied", 6)
        retry()
        assertEquals(2, s.sent("/v1/error").size)
        assertEquals(3, prefs.getInt("gps_errors", -1))
    }
}
