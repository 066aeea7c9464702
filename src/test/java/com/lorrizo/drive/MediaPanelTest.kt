/*
 * Tests MainActivity's music card against FakeMusicPlayer, a media session that records each
 * command it receives in calls. grantAccess turns on the app's notification listener, and publish
 * puts a playing session with a queue in place; an activity resume lets the card pick both up. The
 * helpers read texts, click and idle the main looper, count the queue rows shown, and move the
 * SeekBar through its own listener as a finger would. Commands are checked in player.calls, and
 * play presses in MEDIA_BUTTON broadcasts addressed to the player's package.
 */
package com.lorrizo.drive

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.lorrizo.drive.media.BYNotificationListenerService
import com.lorrizo.drive.stubs.FakeMusicPlayer
import com.lorrizo.drive.stubs.StubServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The main screen's music card (job 10) against another app's player, played by FakeMusicPlayer. */
@RunWith(RobolectricTestRunner::class)
class MediaPanelTest {
    private val app = RuntimeEnvironment.getApplication()
    // Each launch uploads telemetry; the stand-in server keeps that on loopback.
    private val server = StubServer()
    /**
     * One player per test: publish and release change what every open screen sees.
     */
    private val player = FakeMusicPlayer(app)

    @After
    fun close() = server.close()

    /**
     * Robolectric's NotificationManager shadow reports the listener as enabled, which is the
     * access the card checks for.
     */
    private fun grantAccess() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .setNotificationListenerAccessGranted(ComponentName(app, BYNotificationListenerService::class.java), true)

    private fun open(): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // The extra idle lets the card finish work that resume posted before the test reads it.
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { ShadowLooper.idleMainLooper() }
    }

    private fun MainActivity.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }
    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    /**
     * isShown counts only rows that are visible along with all of their parents.
     */
    private fun MainActivity.rows() = listOf(R.id.queueItem1, R.id.queueItem2, R.id.queueItem3).count { findViewById<View>(it).isShown }
    /**
     * The card may act only when a touch ends, so the drag is replayed as start, progress change
     * and stop rather than as a bare progress change.
     */
    private fun MainActivity.seek(progress: Int) {
        val bar = findViewById<SeekBar>(R.id.seekMusic)
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
        ShadowLooper.idleMainLooper()
    }
    /**
     * Counts only the MEDIA_BUTTON intents aimed at the player's package, not those sent to other
     * apps.
     */
    private fun playKeysSent() = shadowOf(app).broadcastIntents.count { it.action == Intent.ACTION_MEDIA_BUTTON && it.`package` == FakeMusicPlayer.PACKAGE }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    fun musicCardFollowsAndControlsAnotherAppsPlayer() {
        val screen = open()
        val main = screen.get()
        // Without listener access the card offers Enable, which opens the system's listener
        // settings.
        assertEquals(listOf("Enable"), main.texts(R.id.btnMusicAccess))
        main.click(R.id.btnMusicAccess)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).nextStartedActivity.action)

        grantAccess()
        player.publish()
        // Pausing and resuming makes the card check access again and find the published session.
        screen.pause().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Night Drive", "The Stand-ins", "Example Player", "1:00", "4:00"),
            main.texts(R.id.txtTrackTitle, R.id.txtArtist, R.id.txtMediaApp, R.id.txtElapsed, R.id.txtDuration))
        assertSame(player.artwork, (main.findViewById<ImageView>(R.id.imgAlbum).drawable as BitmapDrawable).bitmap)
        assertEquals(R.drawable.ic_pause_modern, shadowOf(main.findViewById<ImageView>(R.id.btnPlayPause).drawable).createdFromResId)
        assertEquals(3, main.rows())
        main.click(R.id.btnPlayPause)
        main.click(R.id.btnNext)
        main.click(R.id.btnPrevious)
        // seekTo 60000 is a quarter of the four-minute duration that the card shows.
        main.seek(250)
        main.click(R.id.queueItem2)
        assertEquals(listOf("pause", "next", "previous", "seekTo 60000", "skipToQueueItem 2"), player.calls)

        player.release()
        ShadowLooper.idleMainLooper()
        // Once the session is released, the card keeps the last app's name and offers to resume
        // it.
        assertEquals(listOf("No music", "Last played in Example Player", "Resume"), main.texts(R.id.txtTrackTitle, R.id.txtArtist, R.id.btnMusicAccess))
        main.click(R.id.btnMusicAccess)
        // One tap on Resume shows up as two broadcasts to the player.
        assertEquals(2, playKeysSent())

        // Auto-resume (on by default): a new screen presses play in the last app once, not on each return.
        screen.pause().stop().destroy()
        open().pause().resume()
        // The new screen's first resume adds two more broadcasts, but the pause and resume after
        // it add none.
        assertEquals(4, playKeysSent())
    }

    /** Modes 0..3 by the card's size in dp (xhdpi, so pixels are not taken for dp), capped by the queue's length. */
    @Test
    fun queueRowsFollowCardSizeAndQueueLength() {
        grantAccess()
        player.publish()
        // Each size is applied before its own launch, so each activity is laid out for one card
        // size and keeps it.
        val screens = listOf("w480dp-h320dp" to 0, "w560dp-h320dp" to 1, "w640dp-h400dp" to 2, "w960dp-h600dp" to 3).map { (size, rows) ->
            RuntimeEnvironment.setQualifiers("$size-land-xhdpi")
            open().get().also { assertEquals(size, rows, it.rows()) }
        }
        // With a two-item queue, the largest card, which could show three rows, shows two.
        player.publish(queueSize = 2)
        assertEquals(2, screens.last().rows())
    }

    /** Without queue selection a row opens the player; without a duration no seek is sent. */
    @Test
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    fun playerWithoutQueueSelectionOrDuration() {
        grantAccess()
        // A session with no duration and no queue selection.
        player.publish(durationMs = 0L, selectable = false)
        val main = open().get()
        assertEquals(listOf("—:—", "Tap to open player"), main.texts(R.id.txtDuration, R.id.txtQueueAction))
        main.seek(250)
        main.click(R.id.queueItem1)
        assertEquals(FakeMusicPlayer.PACKAGE, shadowOf(main).nextStartedActivity.component?.packageName)
        // Neither the seek nor the row tap reached the player as a command.
        assertEquals(emptyList<String>(), player.calls)
    }
}
