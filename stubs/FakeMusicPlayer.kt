// Stand-in for another app's music player ("Example Player", com.example.player) and its media session.
package com.lorrizo.drive.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ParceledListSlice
import android.graphics.Bitmap
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Process
import android.os.SystemClock

import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

/**
 * A real MediaSession; its Callback records the commands it gets ("pause", "seekTo 60000").
 * Robolectric has no session service, so this plays its part for [controller].
 */
class FakeMusicPlayer(context: Context) {
    val calls = mutableListOf<String>()
    val artwork: Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
    private val session = MediaSession(context, "player")
    private val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
    private val manager = context.getSystemService(MediaSessionManager::class.java)!!
    private val binder = Binder()
    private var queue = listOf<MediaSession.QueueItem>()
    // Controller commands go to the session's callback stub, as Android's session service sends them.
    private val relayed = mapOf("play" to "onPlay", "pause" to "onPause", "next" to "onNext", "previous" to "onPrevious",
        "seekTo" to "onSeekTo", "skipToQueueItem" to "onSkipToTrack")
    private val relay = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, m, a ->
        when (m.name) {
            "asBinder" -> binder
            "hashCode" -> binder.hashCode()
            "getQueue" -> ParceledListSlice(queue)
            else -> relayed[m.name]?.let { name ->
                stub.javaClass.methods.first { it.name == name }.invoke(stub, a[0], Process.myPid(), Process.myUid(), *a.drop(1).toTypedArray())
            }
        }
    } as ISessionController
    val controller = MediaController(context, MediaSession.Token(Process.myUid(), relay))

    init {
        shadowOf(controller).setPackageName(PACKAGE)
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() { calls += "play" }
            override fun onPause() { calls += "pause" }
            override fun onSkipToNext() { calls += "next" }
            override fun onSkipToPrevious() { calls += "previous" }
            override fun onSeekTo(pos: Long) { calls += "seekTo $pos" }
            override fun onSkipToQueueItem(id: Long) { calls += "skipToQueueItem $id" }
        })
        // The installed app: its label names it, its launcher activity opens it.
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; nonLocalizedLabel = "Example Player" }
        })
        val main = ComponentName(PACKAGE, "$PACKAGE.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Plays "Night Drive" by "The Stand-ins", at 1:00; queue "Track 1".."Track n", ids 1..n. */
    fun publish(durationMs: Long = 240_000L, queueSize: Int = 5, selectable: Boolean = true) {
        val meta = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Night Drive")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Stand-ins").putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork).build()
        val state = PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY_PAUSE or if (selectable) PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM else 0L)
            .setState(PlaybackState.STATE_PLAYING, 60_000L, 1f, SystemClock.elapsedRealtime())
            .build()
        queue = (1..queueSize).map {
            MediaSession.QueueItem(MediaDescription.Builder().setTitle("Track $it").build(), it.toLong())
        }
        session.run { setMetadata(meta); setPlaybackState(state); setQueue(queue); isActive = true }
        shadowOf(controller).run {
            setMetadata(meta)
            setPlaybackState(state)
            // Controller callbacks are called here directly and at once on the caller's thread,
            // while on Android they would come later from the session service after the session
            // setters above.
            callbacks.toList().forEach { it.onMetadataChanged(meta); it.onPlaybackStateChanged(state); it.onQueueChanged(queue) }
        }
        if (controller !in manager.getActiveSessions(null)) shadowOf(manager).addController(controller)
    }

    /** The player shuts its session down. */
    fun release() {
        session.release()
        // Clears every controller from the manager, not only this player's, whereas Android drops
        // only the released session from its active sessions.
        shadowOf(manager).clearControllers()
    }

    companion object {
        const val PACKAGE = "com.example.player"
    }
}
