/*
 * Counts app launches, GPS errors and media errors in private shared preferences and sends them,
 * with device and build details, as JSON POSTs to an ingest endpoint. Each record method first
 * increments its counter under one shared lock. Launches then try a periodic upload, and errors
 * try an error report throttled per error code. All network work runs on one single-thread
 * executor, so uploads and error posts run one after another. An upload reads a snapshot, posts
 * it, and on a 2xx reply subtracts exactly that snapshot, so increments made during the request
 * carry into the next cycle.
 */
package com.lorrizo.drive

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Aggregate usage counters for app launches / GPS errors / media errors,
 * plus device and Android version details.
 *
 * Uploaded at most once per upload interval as counter deltas; sent counts are subtracted
 * locally only after the server accepted them.
 *
 * Only a random install ID is stored as an identifier.
 */
object TelemetryManager {
    /**
     * Preference file holding the three counters, the install ID, the last successful upload time
     * and one error_last_<code> timestamp per error code.
     */
    private const val PREFS = "bydrive_telemetry_v1"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_LAUNCHES = "launches"
    private const val KEY_GPS_ERRORS = "gps_errors"
    private const val KEY_MEDIA_ERRORS = "media_errors"
    private const val KEY_LAST_UPLOAD = "last_upload_ms"

    /**
     * Runs every upload and error post in submission order, so no two network calls are ever in
     * flight together.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Guards the counter read-modify-writes, the snapshot and subtraction, install ID creation,
     * and the check-and-set of uploadScheduled.
     */
    private val lock = Any()
    /**
     * True from the moment an upload is queued until its task ends, so triggers arriving in
     * between are dropped instead of queuing duplicate uploads.
     */
    @Volatile private var uploadScheduled = false

    fun recordLaunch(context: Context) {
        increment(context, KEY_LAUNCHES)
        maybeUpload(context)
    }

    fun recordGpsError(context: Context, code: String, throwable: Throwable? = null) {
        // The counter is bumped even when the error post below is throttled, so upload totals
        // still include throttled errors.
        increment(context, KEY_GPS_ERRORS)
        postErrorThrottled(context, code, throwable)
    }

    fun recordMediaError(context: Context, code: String, throwable: Throwable? = null) {
        increment(context, KEY_MEDIA_ERRORS)
        postErrorThrottled(context, code, throwable)
    }

    /** Triggers an async upload if configured and the upload interval has elapsed (or [force] is set). */
    fun maybeUpload(context: Context, force: Boolean = false) {
        if (!TelemetryConfig.isConfigured) return
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val prefs = prefs(app)
        val last = prefs.getLong(KEY_LAST_UPLOAD, 0L)
        // A stored value of 0 means no upload has succeeded yet, so the first call always
        // schedules one. For example, with the last success at time t, a call at t+19h returns
        // early and a call at t+21h schedules. The time is stored only after a successful upload,
        // so failures leave it unchanged and the next call retries.
        if (!force && last > 0L && now - last < TelemetryConfig.MIN_UPLOAD_INTERVAL_MS) return
        // The caller's context, not the application context, is passed on so collectDeviceInfo can
        // read Activity window metrics.
        scheduleUpload(context)
    }

    private fun increment(context: Context, key: String, delta: Int = 1) {
        val app = context.applicationContext
        synchronized(lock) {
            val prefs = prefs(app)
            val cur = prefs.getInt(key, 0)
            // apply updates the in-memory preferences immediately, so the lock keeps the
            // read-increment-write atomic among these methods. The floor of zero also covers
            // negative deltas.
            prefs.edit().putInt(key, (cur + delta).coerceAtLeast(0)).apply()
        }
    }

    private fun scheduleUpload(context: Context) {
        synchronized(lock) {
            // Only the first caller since the last upload finished gets past this point.
            if (uploadScheduled) return
            uploadScheduled = true
        }
        executor.execute {
            try {
                uploadDaily(context)
            } catch (_: Throwable) {
                // Upload failures are ignored.
            } finally {
                // Cleared in finally, so an upload that throws does not block later ones.
                uploadScheduled = false
            }
        }
    }

    private fun snapshotCounters(context: Context): Counters {
        synchronized(lock) {
            val prefs = prefs(context.applicationContext)
            return Counters(
                launches = prefs.getInt(KEY_LAUNCHES, 0),
                gpsErrors = prefs.getInt(KEY_GPS_ERRORS, 0),
                mediaErrors = prefs.getInt(KEY_MEDIA_ERRORS, 0)
            )
        }
    }

    /**
     * Subtracts the snapshot rather than zeroing. Example: a snapshot of 5 launches, then 2
     * launches during the POST, turns the stored 7 into 2. This is the only place the last-upload
     * time is stamped.
     */
    private fun subtractUploaded(context: Context, sent: Counters) {
        synchronized(lock) {
            val prefs = prefs(context.applicationContext)
            prefs.edit()
                .putInt(KEY_LAUNCHES, (prefs.getInt(KEY_LAUNCHES, 0) - sent.launches).coerceAtLeast(0))
                .putInt(KEY_GPS_ERRORS, (prefs.getInt(KEY_GPS_ERRORS, 0) - sent.gpsErrors).coerceAtLeast(0))
                .putInt(KEY_MEDIA_ERRORS, (prefs.getInt(KEY_MEDIA_ERRORS, 0) - sent.mediaErrors).coerceAtLeast(0))
                .putLong(KEY_LAST_UPLOAD, System.currentTimeMillis())
                .apply()
        }
    }

    private data class Counters(val launches: Int, val gpsErrors: Int, val mediaErrors: Int)

    private fun uploadDaily(context: Context) {
        /**
         * Checked again because this runs later on the executor.
         */
        if (!TelemetryConfig.isConfigured) return
        val app = context.applicationContext
        val counters = snapshotCounters(app)
        /**
         * Uses the original context, which may be an Activity, so per-window bounds can be read.
         */
        val device = collectDeviceInfo(context)
        val version = versionInfo(app)
        val daily = JSONObject()
            .put("launches", counters.launches)
            .put("gpsErrors", counters.gpsErrors)
            .put("mediaErrors", counters.mediaErrors)

        /**
         * The payload is sent even when all three counters are zero. statDate is the device's
         * local date at send time.
         */
        val body = JSONObject()
            .put("app", "bydrive")
            .put("installId", installId(app))
            .put("appVersion", version.first)
            .put("versionCode", version.second)
            .put("manufacturer", Build.MANUFACTURER ?: "")
            .put("model", Build.MODEL ?: "")
            .put("device", Build.DEVICE ?: "")
            .put("product", Build.PRODUCT ?: "")
            .put("androidVersion", Build.VERSION.RELEASE ?: "")
            .put("androidApi", Build.VERSION.SDK_INT)
            .put("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "")
            .put("ramMb", device.ramMb)
            .put("screenWidthPx", device.screenWidthPx)
            .put("screenHeightPx", device.screenHeightPx)
            .put("windowWidthPx", device.windowWidthPx)
            .put("windowHeightPx", device.windowHeightPx)
            .put("densityDpi", device.densityDpi)
            .put("orientation", device.orientation)
            .put("statDate", LocalDate.now().toString())
            .put("daily", daily)

        // Counters are deducted only if the server accepted the POST (else the next cycle resends them).
        if (postJson("/v1/telemetry", body)) {
            subtractUploaded(app, counters)
        }
    }

    /**
     * Codes are cut to 100 characters, so codes sharing the same first 100 characters share one
     * cooldown entry.
     */
    private fun postErrorThrottled(context: Context, code: String, throwable: Throwable?) {
        if (!TelemetryConfig.isConfigured) return
        val app = context.applicationContext
        val safeCode = code.take(100)
        val key = "error_last_$safeCode"
        val now = System.currentTimeMillis()
        val prefs = prefs(app)
        val last = prefs.getLong(key, 0L)
        // For example, with a 6-hour cooldown, the same code again after 2 hours returns here,
        // while a different code still posts.
        if (last > 0L && now - last < TelemetryConfig.ERROR_POST_COOLDOWN_MS) return
        // Stored before the post is queued, so the cooldown starts whether or not the post
        // succeeds.
        prefs.edit().putLong(key, now).apply()

        executor.execute {
            try {
                val version = versionInfo(app)
                // Class name only, no message text.
                val detail = throwable?.javaClass?.simpleName?.take(120)
                val body = JSONObject()
                    .put("app", "bydrive")
                    .put("installId", installId(app))
                    .put("appVersion", version.first)
                    .put("versionCode", version.second)
                    .put("errorCode", safeCode)
                    .put("errorDetail", detail ?: JSONObject.NULL)
                    .put("count", 1)
                // The result is ignored; error reports are not retried.
                postJson("/v1/error", body)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Returns true only for a 2xx response. Any exception, such as a bad URL, connection failure
     * or timeout, yields false. With 5-second connect and read timeouts, one call can hold the
     * executor for several seconds.
     */
    private fun postJson(path: String, body: JSONObject): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // Paths begin with '/', so a trailing slash on the base would otherwise double it.
            val base = TelemetryConfig.BASE_URL.trimEnd('/')
            val url = URL("$base$path")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("X-Ingest-Token", TelemetryConfig.INGEST_TOKEN)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            // Reading the response code completes the request and waits for the server's reply.
            val code = conn.responseCode
            code in 200..299
        } catch (_: Throwable) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Creates a random UUID on first use, or when the stored value is blank. commit writes it
     * synchronously before it is returned. The early return inside synchronized leaves the lock
     * normally because synchronized is inline.
     */
    private fun installId(context: Context): String {
        return synchronized(lock) {
            val prefs = prefs(context)
            prefs.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
            val created = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_ID, created).commit()
            created
        }
    }

    /**
     * Screen and window sizes differ when the app does not fill the display, for example in
     * multi-window mode.
     */
    private data class DeviceInfo(
        val ramMb: Long,
        val screenWidthPx: Int,
        val screenHeightPx: Int,
        val windowWidthPx: Int,
        val windowHeightPx: Int,
        val densityDpi: Int,
        val orientation: String
    )

    /**
     * Starts from the resource display metrics. An Activity on API 30+ reports current versus
     * maximum window bounds, and on older APIs app versus real display metrics. A non-Activity
     * context on API 30+ updates only the window size. Any failure keeps the values gathered so
     * far.
     */
    private fun collectDeviceInfo(context: Context): DeviceInfo {
        val mem = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        mem.getMemoryInfo(info)
        /**
         * Integer division truncates; for example, 3,900,000,000 bytes gives 3719 MB.
         */
        val totalMb = info.totalMem / (1024L * 1024L)

        val dm = context.resources.displayMetrics
        var screenW = dm.widthPixels; var screenH = dm.heightPixels
        var winW = screenW; var winH = screenH
        try {
            if (context is Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val cur = context.windowManager.currentWindowMetrics.bounds
                    val max = context.windowManager.maximumWindowMetrics.bounds
                    winW = cur.width(); winH = cur.height(); screenW = max.width(); screenH = max.height()
                } else {
                    val real = DisplayMetrics(); @Suppress("DEPRECATION")
                    context.windowManager.defaultDisplay.getRealMetrics(real)
                    screenW = real.widthPixels; screenH = real.heightPixels
                    val win = DisplayMetrics(); @Suppress("DEPRECATION")
                    context.windowManager.defaultDisplay.getMetrics(win)
                    winW = win.widthPixels; winH = win.heightPixels
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wm = context.getSystemService(WindowManager::class.java)
                // A null WindowManager throws here and is swallowed below, leaving the
                // resource-metric sizes.
                val cur = wm!!.currentWindowMetrics.bounds
                winW = cur.width(); winH = cur.height()
            }
        } catch (_: Throwable) {}

        /**
         * Any value other than portrait or landscape, such as undefined, maps to "unknown".
         */
        val orientation = when (context.resources.configuration.orientation) {
            android.content.res.Configuration.ORIENTATION_PORTRAIT -> "portrait"
            android.content.res.Configuration.ORIENTATION_LANDSCAPE -> "landscape"
            else -> "unknown"
        }

        return DeviceInfo(
            ramMb = totalMb,
            screenWidthPx = screenW,
            screenHeightPx = screenH,
            windowWidthPx = winW,
            windowHeightPx = winH,
            densityDpi = dm.densityDpi,
            orientation = orientation
        )
    }

    @Suppress("DEPRECATION")
    private fun versionInfo(context: Context): Pair<String, Long> {
        val pm = context.packageManager
        val pkg = context.packageName
        // Throws if the package cannot be found; callers on the executor catch it, which abandons
        // that upload or error post.
        val info = pm.getPackageInfo(pkg, 0)
        val name = info.versionName ?: ""
        // longVersionCode exists from API 28; older devices widen the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        return name to code
    }
}
