/*
 * Tests the update flow of UpdateManager end to end against a local StubServer. serve publishes an
 * update JSON and an APK. settingsCheck presses the check button in SettingsActivity, and await
 * idles the main looper until the result, which comes from another thread, appears.
 * completeDownload does DownloadManager's part by fetching the requested file and broadcasting
 * completion. The tests cover the dialog's text and buttons per locale, the install permission,
 * hash checking before install, the error toasts and the once-an-hour check from the main screen.
 */
package com.lorrizo.drive

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

import com.lorrizo.drive.stubs.StubServer
import com.lorrizo.drive.ui.SettingsActivity

import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Job 9: update check, dialog, install permission, download and verified install, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer()
    /**
     * The download's content; its SHA-256 is what serve publishes unless a test passes another
     * one.
     */
    private val apk = "BYDrive 1.1.0 apk".toByteArray()
    private val json = "/bydrive/update.json"

    @After fun close() = server.close()

    /** The manifest says versionCode 1; code 2 is an update. The apkUrl is relative to the JSON's URL. */
    private fun serve(code: Int, sha: String = sha(apk), force: Boolean = false) {
        // Resolved against the JSON's path /bydrive/update.json, ../apk/BYDrive.apk becomes
        // /apk/BYDrive.apk, the path served below.
        server.serve(json, """{"versionCode":$code,"versionName":"1.1.0","apkUrl":"../apk/BYDrive.apk","sha256":"$sha",
            "force":$force,"publishedAt":"2025-03-01","changelog":{"en":"Faster GPS","vi":"GPS nhanh hơn"}}""".toByteArray())
        server.serve("/apk/BYDrive.apk", apk)
    }

    /**
     * Lowercase hex with two digits per byte, as it appears in the JSON.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** The check runs on its own thread, then posts to the main looper. */
    private fun <T> await(get: () -> T?): T {
        // Up to 200 rounds 50 ms apart, about ten seconds, each idling the main looper first so
        // posted results can land.
        repeat(200) { ShadowLooper.idleMainLooper(); get()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    private fun settingsCheck() = Robolectric.buildActivity(SettingsActivity::class.java).setup().also {
        it.get().findViewById<View>(R.id.btnCheckUpdate).performClick()
    }

    private fun dialog() = await { ShadowAlertDialog.getLatestAlertDialog() }

    private fun installs(can: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(can)

    /** DownloadManager's part: fetch the request's URL (the stand-in) into its destination, then report it done. */
    private fun completeDownload(id: Long = 0, status: Int = DownloadManager.STATUS_SUCCESSFUL): File {
        // The shadow numbers requests from 0 within a test, so the id picks which download is
        // finished.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id)!!)
        assertEquals("https://updates.example/apk/BYDrive.apk", request.uri.toString())
        val file = File(request.destination.path!!)
        // The bytes come from the server over HTTP, so the file matches whatever serve published.
        file.writeBytes(URL(request.uri.toString()).readBytes())
        request.setStatus(status)
        // Another download of the app finishing first must not touch the pending one.
        for (done in longArrayOf(7, id)) app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done))
        ShadowLooper.idleMainLooper()
        return file
    }

    @Test
    fun newerVersionFromSettingsIsDownloadedVerifiedAndInstalled() {
        serve(2)
        // Without the install permission, accepting the update first sends the user to grant it.
        installs(false)
        val settings = settingsCheck()
        val d = dialog()
        assertEquals("BY Drive 1.1.0", shadowOf(d).title)
        val message = shadowOf(d).message.toString()
        assertTrue(message, "Published: 2025-03-01" in message && "Faster GPS" in message)
        assertEquals("LATER", d.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val ask = shadowOf(settings.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals(Uri.parse("package:com.lorrizo.drive"), ask.data)

        // The user grants the permission and comes back.
        installs(true)
        // Resuming with the permission granted lets the flow continue to the download.
        settings.pause().resume()
        val file = completeDownload()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(file.isFile)
    }

    @Test
    fun forcedUpdateUnderViLocaleHasNoLaterAndCannotBeCancelled() {
        val locale = Locale.getDefault()
        // The default locale is set before the check, so the dialog's strings are the Vietnamese
        // ones.
        Locale.setDefault(Locale("vi"))
        try {
            serve(2, force = true)
            settingsCheck()
            val d = dialog()
            val message = shadowOf(d).message.toString()
            assertTrue(message, "Phát hành: 2025-03-01" in message && "GPS nhanh hơn" in message)
            assertEquals("CẬP NHẬT", d.getButton(AlertDialog.BUTTON_POSITIVE).text)
            // A forced update hides the negative button and cannot be dismissed.
            assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
            assertFalse(shadowOf(d).isCancelable)
        } finally {
            // Restores the locale so later tests are not run in Vietnamese.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun mismatchedOrFailedDownloadIsDeletedAndNotInstalled() {
        installs(true)
        // The first case publishes the hash of other bytes for a successful download; the second
        // publishes the right hash for a failed download.
        val cases = listOf(sha("another build".toByteArray()) to DownloadManager.STATUS_SUCCESSFUL, sha(apk) to DownloadManager.STATUS_FAILED)
        for ((id, case) in cases.withIndex()) {
            serve(2, sha = case.first)
            // Clears the previous case's dialog, so dialog() waits for this case's own dialog.
            ShadowAlertDialog.reset()
            settingsCheck()
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val file = completeDownload(id.toLong(), case.second)
            // In both cases no install is started and the downloaded file is deleted.
            assertNull(shadowOf(app).nextStartedActivity)
            assertFalse(file.exists())
            assertEquals("The update download failed or could not be verified. Please try again.", ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
    }

    @Test
    fun sameVersionSaysLatestAndStoppedServerSaysError() {
        // Version code 1 is the app's own, so the check reports it as the latest version.
        serve(1)
        settingsCheck()
        assertEquals("You are using the latest version — BY Drive 1.0.0.", await { ShadowToast.getTextOfLatestToast() })
        // With the server closed the request fails, and the check reports an error rather than
        // showing a dialog.
        server.close()
        ShadowToast.reset()
        settingsCheck()
        assertEquals("Unable to check for updates. Please check your Internet connection.", await { ShadowToast.getTextOfLatestToast() })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun mainScreenChecksAtMostOncePerHour() {
        serve(2)
        // MainActivity posts its check 1.5 s after onCreate.
        fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS) }
        launch()
        dialog()
        // Within the hour, this second launch does not check.
        launch()
        // The app reads the wall clock, which Robolectric leaves running: an hour passes by backdating the last check.
        UpdateManager.getPrefs(app).edit().putLong("last_check", System.currentTimeMillis() - 3_600_000).commit()
        val third = launch().get()
        // Once the third launch's own dialog shows, a check by the second would have shown too.
        await { ShadowAlertDialog.getLatestAlertDialog().takeIf { (it.context as ContextWrapper).baseContext === third } }
        // Two fetches of the JSON and two dialogs: from the first and third launches only.
        assertEquals(2, server.gets.count { it == json })
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }
}
