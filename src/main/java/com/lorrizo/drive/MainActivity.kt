/*
 * Runs the main driving screen: live speed, trip statistics, continuous-driving time and a break
 * reminder, next to a control panel for whichever external media session is playing. Drive data
 * arrives as Intent extras through driveReceiver and is drawn by renderDriveState. Media data
 * arrives through two paths, the controller callback and a one-second polling ticker, and both end
 * in renderMedia or renderNoMedia, which share currentMedia and renderQueue. The music card's
 * measured size picks one of four layout modes, and that mode caps how many queue rows renderQueue
 * may show. onCreate must bind views and create the media controller before anything renders.
 */
package com.lorrizo.drive

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.lorrizo.drive.data.SettingsStore
import com.lorrizo.drive.media.ExternalMediaController
import com.lorrizo.drive.service.DriveTrackingService
import com.lorrizo.drive.ui.HistoryActivity
import com.lorrizo.drive.ui.SettingsActivity
import com.lorrizo.drive.ui.SpeedGaugeView
import com.lorrizo.drive.util.TimeUtils
import com.lorrizo.drive.util.Units
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    private lateinit var gaugeSpeed: SpeedGaugeView
    private lateinit var txtContinuousValue: TextView
    private lateinit var progressContinuous: ProgressBar
    private lateinit var btnTracking: TextView
    private lateinit var txtReminder: TextView
    private lateinit var statTrip: View
    private lateinit var statDriveTime: View
    private lateinit var statAverage: View
    private lateinit var statMax: View

    private lateinit var imgAlbum: ImageView
    private lateinit var txtTrackTitle: TextView
    private lateinit var txtArtist: TextView
    private lateinit var txtMediaApp: TextView
    private lateinit var btnMusicAccess: TextView
    private lateinit var btnPlayPause: ImageView
    private lateinit var btnOpenMusicApp: ImageView
    private lateinit var seekMusic: SeekBar
    private lateinit var txtElapsed: TextView
    private lateinit var txtDuration: TextView

    /**
     * Assigned only in setupMedia, so any render or click path that runs before setupMedia would
     * hit an uninitialized lateinit property.
     */
    private lateinit var mediaController: ExternalMediaController
    private lateinit var settingsStore: SettingsStore
    /**
     * Last snapshot drawn, or null when no session is shown. The seek handler reads it to turn bar
     * progress into milliseconds, and layout changes re-render the queue from it.
     */
    private var currentMedia: ExternalMediaController.MediaSnapshot? = null
    private var musicCard: View? = null
    private var queuePanel: View? = null
    private var txtQueueHint: TextView? = null
    private var txtQueueAction: TextView? = null
    private var queueItem1: View? = null
    private var queueItem2: View? = null
    private var queueItem3: View? = null
    private var albumFrame: View? = null
    /**
     * Guards against registering twice and against unregistering a receiver that was never
     * registered.
     */
    private var receiverRegistered = false
    /**
     * True while a finger is on the seek bar; the ticker and renderMedia then leave the progress
     * alone so the thumb does not jump under the user.
     */
    private var userSeeking = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Number of queue rows renderQueue may fill, from 0 to 3. Set by applyAdaptiveMusicMode;
     * starts at 3 until the card is first measured.
     */
    private var adaptiveQueueCapacity = 3
    /**
     * -1 matches none of the modes 0 to 3, so the first measurement always applies a mode.
     */
    private var adaptiveMusicMode = -1

    /**
     * Location counts as granted if the result map says so or it is already held; the second check
     * covers a request that only asked for notifications, where the location key is absent. A
     * notification denial alone does not block tracking.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || hasLocationPermission()
        if (granted) startTracking() else {
            TelemetryManager.recordGpsError(this, "gps_permission_denied")
            Toast.makeText(this, R.string.permission_location_needed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Receives the service's state broadcasts registered in registerDriveReceiver; a null intent
     * is ignored.
     */
    private val driveReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            renderDriveState(intent)
        }
    }

    /**
     * Reposts itself every second regardless of state, so it keeps polling until onDestroy removes
     * it. A poll is skipped while the user is dragging the seek bar.
     */
    private val mediaTicker = object : Runnable {
        override fun run() {
            if (!userSeeking) mediaController.currentSnapshot()?.let { renderMedia(it) }
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The store is created before super.onCreate because applyTheme needs the saved theme, and
        // the night mode must be set before the activity is created.
        settingsStore = SettingsStore(this)
        applyTheme(settingsStore.themeMode)
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        // bindViews must run first because every later setup step touches the lateinit views.
        bindViews()
        setupStatLabels()
        setupMedia()
        setupActions()
        setupAdaptiveMusicLayout()
        applyScreenPolicy()
        registerDriveReceiver()
        updateTrackingButton()
        TelemetryManager.recordLaunch(this)
        // May show a permission prompt instead of starting at once.
        if (settingsStore.autoStartTracking) ensurePermissionsAndStart()
        // Check for updates shortly after the main screen opens.
        handler.postDelayed({ UpdateManager.check(this, false) }, 1500L)
    }

    override fun onResume() {
        super.onResume()
        UpdateManager.resumeAfterUnknownSourcesPermission(this)
        // Reapplied on every resume so changes made in the settings screen take effect on return.
        applyScreenPolicy()
        // Restarts the controller stopped in onPause and draws the current state right away rather
        // than waiting for a callback.
        mediaController.start()
        updateMusicUiForCurrentState()
        updateTrackingButton()
    }

    override fun onPause() {
        mediaController.stop()
        super.onPause()
    }

    /**
     * Stops the ticker and every pending delayed task, and unregisters the receiver only if it was
     * registered, then clears the flag.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (receiverRegistered) unregisterReceiver(driveReceiver)
        receiverRegistered = false
        super.onDestroy()
    }

    private fun bindViews() {
        gaugeSpeed = findViewById(R.id.gaugeSpeed)
        txtContinuousValue = findViewById(R.id.txtContinuousValue)
        progressContinuous = findViewById(R.id.progressContinuous)
        btnTracking = findViewById(R.id.btnTracking)
        txtReminder = findViewById(R.id.txtReminder)
        statTrip = findViewById(R.id.statTrip)
        statDriveTime = findViewById(R.id.statDriveTime)
        statAverage = findViewById(R.id.statAverage)
        statMax = findViewById(R.id.statMax)

        imgAlbum = findViewById(R.id.imgAlbum)
        txtTrackTitle = findViewById(R.id.txtTrackTitle)
        txtArtist = findViewById(R.id.txtArtist)
        txtMediaApp = findViewById(R.id.txtMediaApp)
        btnMusicAccess = findViewById(R.id.btnMusicAccess)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnOpenMusicApp = findViewById(R.id.btnOpenMusicApp)
        seekMusic = findViewById(R.id.seekMusic)
        txtElapsed = findViewById(R.id.txtElapsed)
        txtDuration = findViewById(R.id.txtDuration)
        queuePanel = findViewById(R.id.queuePanel)
        txtQueueHint = findViewById(R.id.txtQueueHint)
        txtQueueAction = findViewById(R.id.txtQueueAction)
        queueItem1 = findViewById(R.id.queueItem1)
        queueItem2 = findViewById(R.id.queueItem2)
        queueItem3 = findViewById(R.id.queueItem3)
        musicCard = findViewById(R.id.musicCard)
        albumFrame = findViewById(R.id.albumFrame)
    }

    /**
     * Placeholder values shown until the first state broadcast arrives. The gauge maximum is 200
     * for metric and 120 otherwise, the same rule renderDriveState uses.
     */
    private fun setupStatLabels() {
        setStat(statTrip, "0", getString(R.string.trip), R.drawable.ic_trip_modern)
        setStat(statDriveTime, "0:00", getString(R.string.drive), R.drawable.ic_clock_modern)
        setStat(statAverage, "0 ${Units.speedUnit(this)}", getString(R.string.average), R.drawable.ic_avg_modern)
        setStat(statMax, "0 ${Units.speedUnit(this)}", getString(R.string.maximum), R.drawable.ic_max_modern)
        gaugeSpeed.setSpeed(0, Units.speedUnit(this), if (settingsStore.units == SettingsStore.Units.METRIC) 200 else 120)
    }

    private fun setupActions() {
        findViewById<View>(R.id.btnSettings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View>(R.id.btnResetTrip).setOnClickListener {
            // Trip reset goes to the service as an action on a foreground-service start intent.
            ContextCompat.startForegroundService(this, Intent(this, DriveTrackingService::class.java).setAction(DriveTrackingService.ACTION_RESET_TRIP))
            Toast.makeText(this, R.string.trip_reset_done, Toast.LENGTH_SHORT).show()
        }
        // A long press on the reset button opens trip history instead.
        findViewById<View>(R.id.btnResetTrip).setOnLongClickListener {
            startActivity(Intent(this, HistoryActivity::class.java)); true
        }
        btnTracking.setOnClickListener {
            // Stopping is asynchronous, so the button is refreshed 500 ms later.
            // updateTrackingButton only changes anything once the service reports it is no longer
            // running.
            if (DriveTrackingService.isRunning()) {
                ContextCompat.startForegroundService(this, Intent(this, DriveTrackingService::class.java).setAction(DriveTrackingService.ACTION_STOP))
                handler.postDelayed({ updateTrackingButton() }, 500L)
            } else ensurePermissionsAndStart()
        }
        btnMusicAccess.setOnClickListener {
            // Without notification-listener access, opens the system screen where it can be
            // granted. Otherwise asks the controller to resume the last media, refreshes sessions
            // at 800 and 2000 ms, and re-renders at 3200 ms to give the player time to publish a
            // session.
            if (!mediaController.hasAccess()) startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            else {
                mediaController.resumeLastMedia()
                btnMusicAccess.text = getString(R.string.resuming_music)
                handler.postDelayed({ mediaController.refreshSessions() }, 800L)
                handler.postDelayed({ mediaController.refreshSessions() }, 2000L)
                handler.postDelayed({ updateMusicUiForCurrentState() }, 3200L)
            }
        }
        // One listener shared by the open button, app label, album art and queue panel.
        val openMusic = View.OnClickListener { mediaController.openLastOrDefaultMusicApp() }
        btnOpenMusicApp.setOnClickListener(openMusic)
        txtMediaApp.setOnClickListener(openMusic)
        imgAlbum.setOnClickListener(openMusic)
        queuePanel?.setOnClickListener(openMusic)
        findViewById<View>(R.id.btnPrevious).setOnClickListener { mediaController.previous() }
        btnPlayPause.setOnClickListener { mediaController.playPause() }
        findViewById<View>(R.id.btnNext).setOnClickListener { mediaController.next() }
        // Bar progress is per mille of the track. For example, progress 250 on a 240,000 ms track
        // seeks to 60,000 ms. No seek is sent when the duration is unknown.
        seekMusic.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) { userSeeking = true }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val media = currentMedia
                if (media != null && media.durationMs > 0) mediaController.seekTo((seekMusic.progress / 1000.0 * media.durationMs).toLong())
                userSeeking = false
            }
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
        })
    }

    private fun setupAdaptiveMusicLayout() {
        // Nothing adapts if the card or queue panel is absent from the layout.
        val card = musicCard ?: return
        queuePanel ?: return
        // Reacts only to real size changes, not to every layout pass.
        card.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val width = right - left
            val height = bottom - top
            val oldWidth = oldRight - oldLeft
            val oldHeight = oldBottom - oldTop
            if (width != oldWidth || height != oldHeight) updateAdaptiveMusicLayout(width, height)
        }
        // Posted so it runs after the first layout, once the card has a real size.
        card.post { updateAdaptiveMusicLayout(card.width, card.height) }
    }

    /**
     * Thresholds are in dp. For example, a 1080×1200 px card at density 3 is 360×400 dp: its
     * height is below 430 but at least 350, and its width is at least 270, so mode 2. A repeated
     * mode does no work; a new mode re-renders the queue with the new capacity.
     */
    private fun updateAdaptiveMusicLayout(widthPx: Int, heightPx: Int) {
        if (widthPx <= 0 || heightPx <= 0 || queuePanel == null) return
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        val widthDp = widthPx / density
        val heightDp = heightPx / density
        val mode = when {
            heightDp >= 430f && widthDp >= 300f -> 3
            heightDp >= 350f && widthDp >= 270f -> 2
            heightDp >= 285f && widthDp >= 235f -> 1
            else -> 0
        }
        if (mode == adaptiveMusicMode) return
        adaptiveMusicMode = mode
        when (mode) {
            // Arguments are queue rows, queue height in dp, album size in dp, album frame height
            // in dp, title size in sp and artist size in sp. Mode 0 gives no queue at all.
            3 -> applyAdaptiveMusicMode(3, 138, 86, 92, 14f, 10f)
            2 -> applyAdaptiveMusicMode(2, 118, 76, 82, 13f, 9.5f)
            1 -> applyAdaptiveMusicMode(1, 64, 68, 74, 12.5f, 9f)
            else -> applyAdaptiveMusicMode(0, 0, 62, 68, 12f, 9f)
        }
        renderQueue(currentMedia)
    }

    /**
     * With zero rows the queue panel gets height 0 and GONE, so the album and text take the space.
     */
    private fun applyAdaptiveMusicMode(queueCount: Int, queueHeightDp: Int, albumDp: Int, albumFrameDp: Int, titleSp: Float, artistSp: Float) {
        adaptiveQueueCapacity = queueCount
        queuePanel?.let { panel ->
            panel.layoutParams = panel.layoutParams.apply { height = if (queueCount <= 0) 0 else dpPx(queueHeightDp) }
            panel.visibility = if (queueCount <= 0) View.GONE else View.VISIBLE
        }
        albumFrame?.let { frame -> frame.layoutParams = frame.layoutParams.apply { height = dpPx(albumFrameDp) } }
        imgAlbum.layoutParams = imgAlbum.layoutParams.apply { width = dpPx(albumDp); height = dpPx(albumDp) }
        txtTrackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp)
        txtArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, artistSp)
    }

    /**
     * Rounds to the nearest pixel; 138 dp at density 2.75 is 379.5, giving 380.
     */
    private fun dpPx(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    private fun setupMedia() {
        // The callback is wrapped in runOnUiThread so views are only touched on the main thread. A
        // null snapshot means no session, which is drawn as the no-media state.
        mediaController = ExternalMediaController(this) { snapshot -> runOnUiThread { currentMedia = snapshot; if (snapshot == null) renderNoMedia() else renderMedia(snapshot) } }
        handler.post(mediaTicker)
    }

    /**
     * Blank title or artist fall back to placeholder strings.
     */
    private fun renderMedia(media: ExternalMediaController.MediaSnapshot) {
        currentMedia = media
        txtTrackTitle.text = media.title.ifBlank { getString(R.string.no_music) }
        txtArtist.text = media.artist.ifBlank { getString(R.string.unknown_artist) }
        txtMediaApp.text = media.appLabel
        btnPlayPause.setImageResource(if (media.isPlaying) R.drawable.ic_pause_modern else R.drawable.ic_play_modern)
        // For example, position 90,000 of 240,000 ms gives progress 375. With an unknown duration
        // the bar resets to 0 and the duration reads as a dash.
        if (!userSeeking && media.durationMs > 0) seekMusic.progress = ((media.positionMs.toDouble() / media.durationMs.toDouble()) * 1000.0).roundToInt().coerceIn(0, 1000)
        else if (media.durationMs <= 0L) seekMusic.progress = 0
        txtElapsed.text = formatMediaTime(media.positionMs)
        txtDuration.text = if (media.durationMs > 0) formatMediaTime(media.durationMs) else "—:—"
        // Real artwork fills the view with no padding; the fallback note icon is inset 11 dp.
        if (media.artwork != null) {
            imgAlbum.setImageDrawable(BitmapDrawable(resources, media.artwork))
            imgAlbum.setPadding(0, 0, 0, 0)
        } else {
            imgAlbum.setImageResource(R.drawable.ic_music_note)
            val pad = (11 * resources.displayMetrics.density).roundToInt()
            imgAlbum.setPadding(pad, pad, pad, pad)
        }
        // A session exists, so the access/resume button is not needed.
        btnMusicAccess.visibility = View.GONE
        renderQueue(media)
    }

    private fun renderNoMedia() {
        currentMedia = null
        txtTrackTitle.setText(R.string.no_music)
        // Priority order is: missing access first, then a hint naming the last used app, then a
        // generic hint.
        txtArtist.text = when {
            !mediaController.hasAccess() -> getString(R.string.music_permission_short)
            !mediaController.lastAppLabel().isNullOrBlank() -> getString(R.string.music_last_app_hint, mediaController.lastAppLabel())
            else -> getString(R.string.music_auto_hint)
        }
        txtMediaApp.text = mediaController.lastAppLabel() ?: "AUTO"
        btnPlayPause.setImageResource(R.drawable.ic_play_modern)
        seekMusic.progress = 0
        txtElapsed.text = "0:00"
        txtDuration.text = "—:—"
        imgAlbum.setImageResource(R.drawable.ic_music_note)
        val pad = (11 * resources.displayMetrics.density).roundToInt()
        imgAlbum.setPadding(pad, pad, pad, pad)
        btnMusicAccess.visibility = View.VISIBLE
        // The label matches the two branches of the button's click handler.
        btnMusicAccess.text = getString(if (mediaController.hasAccess()) R.string.resume_music else R.string.enable_music_access)
        renderQueue(null)
    }

    /**
     * Has three outcomes: capacity 0 hides everything; no queue items shows a hint and makes the
     * whole panel open the player; otherwise rows are filled and the panel click is cleared so
     * each row handles its own tap.
     */
    private fun renderQueue(media: ExternalMediaController.MediaSnapshot?) {
        val panel = queuePanel ?: return
        val itemViews = listOfNotNull(queueItem1, queueItem2, queueItem3)
        if (adaptiveQueueCapacity <= 0) {
            panel.visibility = View.GONE
            itemViews.forEach { it.visibility = View.GONE }
            return
        }
        // Truncated to the row count. With capacity 2 and five queue items, only the first two
        // show and the third row stays hidden.
        val items = media?.queueItems.orEmpty().take(adaptiveQueueCapacity)
        if (items.isEmpty()) {
            txtQueueHint?.visibility = View.VISIBLE
            txtQueueHint?.text = getString(R.string.queue_unavailable)
            txtQueueAction?.visibility = View.GONE
            itemViews.forEach { it.visibility = View.GONE }
            panel.setOnClickListener { mediaController.openLastOrDefaultMusicApp() }
            panel.visibility = View.VISIBLE
            return
        }
        txtQueueHint?.visibility = View.GONE
        txtQueueAction?.visibility = View.VISIBLE
        txtQueueAction?.text = if (media?.canSelectQueueItems == true) getString(R.string.tap_to_play) else getString(R.string.tap_to_open_player)
        // Replaces the open-player listener from setupActions and from the empty branch.
        panel.setOnClickListener(null)
        itemViews.forEachIndexed { index, itemView ->
            val item = items.getOrNull(index)
            if (item == null) itemView.visibility = View.GONE else bindQueueItem(itemView, item, index + 1, media?.canSelectQueueItems == true)
        }
        panel.visibility = View.VISIBLE
    }

    /**
     * index is the 1-based number shown in the row. A row plays its item only if selection is
     * allowed and the controller reports success; the row then fades briefly and sessions are
     * refreshed 350 ms later. Otherwise the tap opens the player.
     */
    private fun bindQueueItem(root: View, item: ExternalMediaController.QueueItemInfo, index: Int, canSelectQueueItems: Boolean) {
        root.visibility = View.VISIBLE
        root.findViewById<TextView>(R.id.txtQueueNumber).text = index.toString()
        root.findViewById<TextView>(R.id.txtQueueTitle).text = item.title
        val subtitle = root.findViewById<TextView>(R.id.txtQueueSubtitle)
        // A blank subtitle is hidden rather than shown empty.
        if (item.subtitle.isBlank()) subtitle.visibility = View.GONE else { subtitle.visibility = View.VISIBLE; subtitle.text = item.subtitle }
        root.contentDescription = if (canSelectQueueItems) getString(R.string.play_queue_item, item.title) else getString(R.string.open_music_app)
        root.setOnClickListener {
            if (canSelectQueueItems && mediaController.playQueueItem(item.queueId)) {
                root.animate().alpha(.65f).setDuration(80L).withEndAction { root.animate().alpha(1f).setDuration(140L).start() }.start()
                handler.postDelayed({ mediaController.refreshSessions() }, 350L)
            } else {
                mediaController.openLastOrDefaultMusicApp()
            }
        }
    }

    /**
     * Reads the controller directly instead of waiting for a callback, for use after resume and
     * the delayed resume refresh.
     */
    private fun updateMusicUiForCurrentState() {
        val snapshot = mediaController.currentSnapshot()
        if (snapshot == null) renderNoMedia() else renderMedia(snapshot)
    }

    private fun renderDriveState(intent: Intent) {
        val speedMps = intent.getFloatExtra(DriveTrackingService.EXTRA_SPEED_MPS, 0f)
        val satellites = intent.getIntExtra(DriveTrackingService.EXTRA_SATELLITES, 0)
        // Defaults to true so a broadcast without this extra does not show GPS as off.
        val gpsEnabled = intent.getBooleanExtra(DriveTrackingService.EXTRA_GPS_ENABLED, true)
        val distanceM = intent.getDoubleExtra(DriveTrackingService.EXTRA_TRIP_DISTANCE_M, 0.0)
        val drivingMs = intent.getLongExtra(DriveTrackingService.EXTRA_TRIP_DRIVING_MS, 0L)
        val maxMps = intent.getFloatExtra(DriveTrackingService.EXTRA_TRIP_MAX_MPS, 0f)
        val continuousMs = intent.getLongExtra(DriveTrackingService.EXTRA_CONTINUOUS_MS, 0L)
        // Units.speed returns text; anything that does not parse as an integer shows 0.
        gaugeSpeed.setSpeed(Units.speed(this, speedMps).toIntOrNull() ?: 0, Units.speedUnit(this), if (settingsStore.units == SettingsStore.Units.METRIC) 200 else 120)
        txtContinuousValue.text = TimeUtils.durationCompact(continuousMs)
        renderContinuousProgress(continuousMs)
        // Label and colour use the same priority order: service stopped, then GPS off, then a
        // satellite count, then waiting.
        btnTracking.text = when {
            !DriveTrackingService.isRunning() -> getString(R.string.gps_stopped_compact)
            !gpsEnabled -> getString(R.string.gps_off_compact)
            satellites > 0 -> getString(R.string.gps_compact, satellites)
            else -> getString(R.string.gps_waiting_compact)
        }
        btnTracking.setTextColor(ContextCompat.getColor(this, when {
            !DriveTrackingService.isRunning() -> R.color.by_text_muted
            !gpsEnabled -> R.color.by_danger
            satellites > 0 -> R.color.by_success
            else -> R.color.by_warning
        }))
        setStat(statTrip, Units.distance(this, distanceM), getString(R.string.trip), R.drawable.ic_trip_modern)
        setStat(statDriveTime, TimeUtils.durationCompact(drivingMs), getString(R.string.drive), R.drawable.ic_clock_modern)
        // Average in m/s is distance over driving seconds. For example, 12,000 m in 1,200,000 ms
        // gives 10 m/s. Zero driving time shows 0 instead of dividing by zero.
        val avg = if (drivingMs > 0) distanceM / (drivingMs / 1000.0) else 0.0
        setStat(statAverage, Units.speedWithUnit(this, avg), getString(R.string.average), R.drawable.ic_avg_modern)
        setStat(statMax, Units.speedWithUnit(this, maxMps.toDouble()), getString(R.string.maximum), R.drawable.ic_max_modern)
        renderReminder(continuousMs)
    }

    /**
     * Progress is per mille of the reminder limit, and a limit of 0 hours or less disables it. For
     * example, a 1.5 h limit is 5,400,000 ms, so 2,700,000 ms of continuous driving gives 500.
     */
    private fun renderContinuousProgress(continuousMs: Long) {
        val hours = settingsStore.reminderHours
        if (hours <= 0f) {
            progressContinuous.progress = 0
            return
        }
        // The floor of 1 ms keeps a very small hours value from dividing by zero.
        val limitMs = (hours * 3_600_000L).toLong().coerceAtLeast(1L)
        progressContinuous.progress = ((continuousMs.toDouble() / limitMs.toDouble()) * 1000.0).roundToInt().coerceIn(0, 1000)
    }

    /**
     * Past the limit, shows a danger banner. Inside the lead window before it, shows a warning
     * with whole minutes left, floored but never below 1. For example, with a 2 h limit and 15 min
     * lead, the warning starts at 1 h 45 m, and at 1 h 50 m it shows 10 minutes. A lead of 0 skips
     * the warning stage.
     */
    private fun renderReminder(continuousMs: Long) {
        val hours = settingsStore.reminderHours
        if (hours <= 0f) {
            txtReminder.visibility = View.GONE
            return
        }
        val reminderMs = (hours * 3_600_000L).toLong()
        val leadMs = settingsStore.warningLeadMinutes * 60_000L
        when {
            continuousMs >= reminderMs -> {
                txtReminder.visibility = View.VISIBLE
                txtReminder.setBackgroundResource(R.drawable.bg_danger)
                txtReminder.setTextColor(ContextCompat.getColor(this, R.color.by_danger))
                txtReminder.setText(R.string.reminder_banner_now)
            }
            leadMs > 0L && continuousMs >= (reminderMs - leadMs).coerceAtLeast(0L) -> {
                val remainingMinutes = ((reminderMs - continuousMs).coerceAtLeast(0L) / 60_000L).coerceAtLeast(1L)
                txtReminder.visibility = View.VISIBLE
                txtReminder.setBackgroundResource(R.drawable.bg_warning)
                txtReminder.setTextColor(ContextCompat.getColor(this, R.color.by_warning))
                txtReminder.text = getString(R.string.reminder_banner_soon, remainingMinutes)
            }
            else -> txtReminder.visibility = View.GONE
        }
    }

    /**
     * Each stat tile is expected to contain children with these three ids.
     */
    private fun setStat(root: View, value: String, label: String, iconRes: Int) {
        root.findViewById<ImageView>(R.id.imgStatIcon).setImageResource(iconRes)
        root.findViewById<TextView>(R.id.txtValue).text = value
        root.findViewById<TextView>(R.id.txtLabel).text = label
    }

    /**
     * Collects only the permissions still missing; notifications are requested only on API 33 and
     * above. With nothing missing, tracking starts at once; otherwise the permission callback
     * decides.
     */
    private fun ensurePermissionsAndStart() {
        val needed = mutableListOf<String>()
        if (!hasLocationPermission()) needed += Manifest.permission.ACCESS_FINE_LOCATION
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) needed += Manifest.permission.POST_NOTIFICATIONS
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray()) else startTracking()
    }

    private fun hasLocationPermission(): Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun startTracking() {
        // Re-checked because this is also reached from the permission callback.
        if (!hasLocationPermission()) return
        ContextCompat.startForegroundService(this, Intent(this, DriveTrackingService::class.java))
        // The service starts asynchronously, so the button is refreshed after 300 ms.
        handler.postDelayed({ updateTrackingButton() }, 300L)
    }

    /**
     * Only draws the stopped appearance; the running appearance comes from renderDriveState via
     * broadcasts.
     */
    private fun updateTrackingButton() {
        if (!DriveTrackingService.isRunning()) {
            btnTracking.text = getString(R.string.gps_stopped_compact)
            btnTracking.setTextColor(ContextCompat.getColor(this, R.color.by_text_muted))
        }
    }

    private fun registerDriveReceiver() {
        if (receiverRegistered) return
        // Registered as not exported, so other apps cannot deliver broadcasts to this receiver.
        ContextCompat.registerReceiver(this, driveReceiver, IntentFilter(DriveTrackingService.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private fun applyScreenPolicy() {
        // The flag is cleared explicitly as well as added, so turning the setting off takes effect
        // on the next resume.
        if (settingsStore.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideStatusBarIfPossible()
    }

    private fun hideStatusBarIfPossible() {
        // On API 30 and above the status bar is hidden through the insets controller and reappears
        // briefly on swipe; older versions use the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Maps the stored theme to the app-wide AppCompat night mode.
     */
    private fun applyTheme(mode: SettingsStore.ThemeMode) {
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                SettingsStore.ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                SettingsStore.ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                SettingsStore.ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    /**
     * Minutes are not wrapped into hours. For example, 125,000 ms gives 2:05 and 3,725,000 ms
     * gives 62:05; a negative value shows 0:00.
     */
    private fun formatMediaTime(ms: Long): String {
        if (ms < 0) return "0:00"
        val totalSeconds = ms / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "%d:%02d".format(minutes, seconds)
    }
}
