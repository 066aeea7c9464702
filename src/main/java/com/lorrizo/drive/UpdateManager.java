/*
 * Checks a remote JSON descriptor for a newer build and, when one is found, offers a dialog that
 * queues the APK with the system DownloadManager. check runs the network work on a background
 * thread. fetch parses the JSON into an UpdateInfo, and results return to the main thread through
 * Handler posts before showDialog or a toast runs. State lives in one private SharedPreferences
 * file: the last automatic check time, a cached copy of the offered update, a flag set while the
 * user is away granting install permission, and the queued download id with its expected SHA-256.
 * resumeAfterUnknownSourcesPermission reads that flag and cache to rebuild the offer and start the
 * download without another network call.
 */
package com.lorrizo.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Kiểm tra và tải bản cập nhật.
 *
 * JSON có dạng:
 *   versionCode, versionName, apkUrl, sha256, force, publishedAt, changelog{vi,en}
 */
public final class UpdateManager {

    /**
     * These two keys are package-visible and are written by startDownload only after enqueue
     * succeeds; nothing in this class reads them back.
     */
    static final String KEY_PENDING_DOWNLOAD_ID = "pending_download_id";
    static final String KEY_PENDING_SHA256 = "pending_sha256";

    /**
     * Name of the single private preferences file that every method here reaches through getPrefs.
     */
    private static final String PREFS = "bydrive_update";
    private static final String KEY_LAST_CHECK = "last_check";
    /**
     * Set just before the user is sent to the install-sources settings screen. It is removed once
     * a download is enqueued or once the cached offer is no longer newer than the installed build.
     */
    private static final String KEY_WAITING_UNKNOWN_SOURCES = "waiting_unknown_sources";
    /**
     * The available_* keys mirror every UpdateInfo field, so resume can rebuild the full offer
     * offline.
     */
    private static final String KEY_AVAILABLE_CODE = "available_code";
    private static final String KEY_AVAILABLE_NAME = "available_name";
    private static final String KEY_AVAILABLE_APK = "available_apk";
    private static final String KEY_AVAILABLE_SHA = "available_sha";
    private static final String KEY_AVAILABLE_CHANGELOG_VI = "available_changelog_vi";
    private static final String KEY_AVAILABLE_CHANGELOG_EN = "available_changelog_en";
    private static final String KEY_AVAILABLE_PUBLISHED = "available_published";
    private static final String KEY_AVAILABLE_FORCE = "available_force";

    /**
     * One hour, that is 60 × 60 × 1000 = 3,600,000 ms between automatic checks.
     */
    private static final long AUTO_CHECK_INTERVAL_MS = 60L * 60L * 1000L;

    private UpdateManager() {}

    /**
     * A manual check skips throttling and reports both "latest version" and failures as toasts. An
     * automatic check stays silent unless it finds an update to show.
     */
    public static void check(final Activity activity, final boolean manual) {
        if (activity == null || activity.isFinishing()) return;

        final SharedPreferences prefs = getPrefs(activity);
        final long now = System.currentTimeMillis();
        if (!manual) {
            long lastCheck = prefs.getLong(KEY_LAST_CHECK, 0L);
            // Example: with the last check at 1,000,000 and now at 2,000,000, the gap of 1,000,000
            // is below 3,600,000, so the method returns. A missing key defaults to 0, so a first
            // automatic check passes on any real clock.
            if (now - lastCheck < AUTO_CHECK_INTERVAL_MS) return;
            // The timestamp is saved before the network call, so a failed automatic check still
            // holds off retries for an hour.
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply();
        }

        // Network I/O must stay off the calling UI thread; results come back only through
        // postShowDialog or postToast.
        new Thread(() -> {
            try {
                UpdateInfo info = fetch(activity);
                long currentCode = getCurrentVersionCode(activity);

                // Only a strictly larger code counts as an update. If getCurrentVersionCode failed
                // it returned 0, so any positive remote code is offered.
                if (info.versionCode > currentCode) {
                    // The offer is cached before the dialog appears so a later resume can rebuild
                    // it.
                    cache(prefs, info);
                    postShowDialog(activity, info);
                } else if (manual) {
                    postToast(activity, tr(activity,
                            "You are using the latest version — BY Drive "
                                    + getCurrentVersionName(activity) + ".",
                            "Bạn đang dùng phiên bản mới nhất — BY Drive "
                                    + getCurrentVersionName(activity) + "."));
                }
            } catch (Throwable ignored) {
                // Throwable covers network errors, non-2xx statuses and JSON errors alike;
                // automatic checks drop them silently.
                if (manual) {
                    postToast(activity, tr(activity,
                            "Unable to check for updates. Please check your Internet connection.",
                            "Không thể kiểm tra cập nhật. Hãy kiểm tra kết nối Internet."));
                }
            }
        }, "BYDrive-UpdateCheck").start();
    }

    /**
     * Tiếp tục cập nhật đã lưu sau khi người dùng quay lại từ màn hình cấp quyền cài ứng dụng.
     * Trả về true nếu vẫn đang chờ quyền hoặc đã bắt đầu tải.
     */
    public static boolean resumeAfterUnknownSourcesPermission(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        SharedPreferences prefs = getPrefs(activity);
        if (!prefs.getBoolean(KEY_WAITING_UNKNOWN_SOURCES, false)) return false;
        // The flag is still set but permission is not yet granted, so the method returns true to
        // signal the update is still pending.
        if (!activity.getPackageManager().canRequestPackageInstalls()) return true;

        long code = prefs.getLong(KEY_AVAILABLE_CODE, 0L);
        // If the app was updated in the meantime, or the cached code is missing and defaults to 0,
        // the stale flag is cleared and nothing is reported as pending.
        if (code <= getCurrentVersionCode(activity)) {
            prefs.edit().remove(KEY_WAITING_UNKNOWN_SOURCES).apply();
            return false;
        }

        // Missing cached strings come back as "" rather than null.
        UpdateInfo info = new UpdateInfo();
        info.versionCode = code;
        info.versionName = prefs.getString(KEY_AVAILABLE_NAME, "");
        info.apkUrl = prefs.getString(KEY_AVAILABLE_APK, "");
        info.sha256 = prefs.getString(KEY_AVAILABLE_SHA, "");
        info.changelogVi = prefs.getString(KEY_AVAILABLE_CHANGELOG_VI, "");
        info.changelogEn = prefs.getString(KEY_AVAILABLE_CHANGELOG_EN, "");
        info.publishedAt = prefs.getString(KEY_AVAILABLE_PUBLISHED, "");
        info.force = prefs.getBoolean(KEY_AVAILABLE_FORCE, false);

        // The flag is cleared before startDownload. Permission is already granted at this point,
        // so that call takes the enqueue path rather than sending the user back to settings.
        prefs.edit().remove(KEY_WAITING_UNKNOWN_SOURCES).apply();
        Toast.makeText(activity, tr(activity,
                "Permission enabled. Continuing the update…",
                "Đã cấp quyền. Tiếp tục cập nhật…"), Toast.LENGTH_SHORT).show();
        startDownload(activity, info);
        return true;
    }

    // ==================== Đọc JSON ====================

    private static UpdateInfo fetch(Context context) throws Exception {
        String configuredUrl = context.getString(R.string.update_json_url);
        // Adds a cache-busting parameter. For example, "u.json?ch=b" becomes
        // "u.json?ch=b&t=<millis>" and a plain "u.json" gets "?t=<millis>".
        String separator = configuredUrl.contains("?") ? "&" : "?";
        String url = configuredUrl + separator + "t=" + System.currentTimeMillis();
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        // Seven-second connect and read timeouts limit how long the worker thread can block.
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent",
                "BYDrive/" + getCurrentVersionName(context));

        int code = connection.getResponseCode();
        // Any status outside 200–299 throws, which check treats as a failed check.
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new Exception("HTTP " + code);
        }

        StringBuilder text = new StringBuilder();
        // readLine drops line breaks. This does not affect JSON parsing, because raw newlines can
        // only appear as whitespace between tokens.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) text.append(line);
        } finally {
            connection.disconnect();
        }

        JSONObject json = new JSONObject(text.toString());
        UpdateInfo info = new UpdateInfo();
        // versionCode and apkUrl are required, since getLong and getString throw when they are
        // absent and fail the whole check. The other fields fall back to "" or false.
        info.versionCode = json.getLong("versionCode");
        info.versionName = json.optString("versionName", "");
        info.sha256 = json.optString("sha256", "").trim();
        info.force = json.optBoolean("force", false);
        info.publishedAt = json.optString("publishedAt", "").trim();

        String apk = json.getString("apkUrl").trim();
        // apkUrl is resolved against the configured URL without the t parameter. A relative value
        // like "app.apk" therefore points next to the JSON file, and an absolute URL is kept as
        // is.
        URL base = new URL(configuredUrl);
        info.apkUrl = new URL(base, apk).toString();

        // Accepts either a {vi, en} object or a single plain string, which is then used for both
        // languages.
        JSONObject changelog = json.optJSONObject("changelog");
        if (changelog != null) {
            info.changelogVi = changelog.optString("vi", "");
            info.changelogEn = changelog.optString("en", "");
        } else {
            String legacy = json.optString("changelog", "");
            info.changelogVi = legacy;
            info.changelogEn = legacy;
        }
        return info;
    }

    /**
     * apply updates the in-memory preferences at once and persists them asynchronously, so resume
     * reads the values even before the disk write lands.
     */
    private static void cache(SharedPreferences prefs, UpdateInfo info) {
        prefs.edit()
                .putLong(KEY_AVAILABLE_CODE, info.versionCode)
                .putString(KEY_AVAILABLE_NAME, info.versionName)
                .putString(KEY_AVAILABLE_APK, info.apkUrl)
                .putString(KEY_AVAILABLE_SHA, info.sha256)
                .putString(KEY_AVAILABLE_CHANGELOG_VI, info.changelogVi)
                .putString(KEY_AVAILABLE_CHANGELOG_EN, info.changelogEn)
                .putString(KEY_AVAILABLE_PUBLISHED, info.publishedAt)
                .putBoolean(KEY_AVAILABLE_FORCE, info.force)
                .apply();
    }

    // ==================== Hộp thoại & tải ====================

    private static void postShowDialog(final Activity activity, final UpdateInfo info) {
        // The dialog has to be built on the main thread. The finishing/destroyed check skips it if
        // the activity went away during the fetch.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            showDialog(activity, info);
        });
    }

    private static void showDialog(final Activity activity, final UpdateInfo info) {
        boolean vi = isVietnamese(activity);
        // The language comes from the default locale, so the changelog always matches the language
        // of the other dialog strings.
        String changelog = vi ? info.changelogVi : info.changelogEn;

        StringBuilder message = new StringBuilder();
        message.append(tr(activity,
                "A new version of BY Drive is available.",
                "Đã có phiên bản BY Drive mới."));
        // The published-date and changelog sections are added only when they are not blank.
        if (info.publishedAt != null && !info.publishedAt.trim().isEmpty()) {
            message.append("\n").append(tr(activity, "Published: ",
                    "Phát hành: ")).append(info.publishedAt.trim());
        }
        if (changelog != null && !changelog.trim().isEmpty()) {
            message.append("\n\n").append(tr(activity, "What's new:", "Có gì mới:"));
            message.append("\n").append(changelog.trim());
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("BY Drive " + info.versionName)
                .setMessage(message.toString())
                .setPositiveButton(tr(activity, "UPDATE", "CẬP NHẬT"),
                        (d, w) -> startDownload(activity, info));

        // A forced update gets no LATER button and cannot be cancelled, leaving UPDATE as the only
        // button.
        if (!info.force) {
            dialog.setNegativeButton(tr(activity, "LATER", "ĐỂ SAU"), null);
        } else {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    private static void startDownload(Activity activity, UpdateInfo info) {
        // Without install permission the method only stores the waiting flag and opens settings;
        // the actual download happens later through resume.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Đánh dấu trước khi rời app để tiếp tục cập nhật khi người dùng quay lại.
            getPrefs(activity).edit().putBoolean(KEY_WAITING_UNKNOWN_SOURCES, true).apply();
            // The catch handles devices that cannot open this settings screen. The waiting flag
            // stays set in both branches.
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                Toast.makeText(activity, tr(activity,
                        "Enable ‘Allow from this source’. BY Drive will continue the update when you return.",
                        "Hãy bật ‘Cho phép từ nguồn này’. BY Drive sẽ tự tiếp tục cập nhật khi bạn quay lại."),
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
                Toast.makeText(activity, tr(activity,
                        "Please allow BY Drive to install unknown apps in Android Settings.",
                        "Hãy cho phép BY Drive cài ứng dụng không rõ nguồn gốc trong Cài đặt Android."),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        try {
            // Characters outside letters, digits, dot, underscore and hyphen become underscores;
            // for example, "1.2 beta" yields the file BYDrive_1.2_beta.apk.
            String safeVersion = info.versionName == null ? "update"
                    : info.versionName.replaceAll("[^0-9A-Za-z._-]", "_");
            String fileName = "BYDrive_" + safeVersion + ".apk";

            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(info.apkUrl));
            request.setTitle("BY Drive " + info.versionName);
            request.setDescription(tr(activity,
                    "Downloading update…", "Đang tải bản cập nhật…"));
            request.setMimeType("application/vnd.android.package-archive");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager manager =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the id that is stored below as the pending download.
            long id = manager.enqueue(request);

            // Removing the waiting flag together with storing the id keeps a later resume from
            // queuing a second download.
            getPrefs(activity).edit()
                    .remove(KEY_WAITING_UNKNOWN_SOURCES)
                    .putLong(KEY_PENDING_DOWNLOAD_ID, id)
                    .putString(KEY_PENDING_SHA256,
                            info.sha256 == null ? "" : info.sha256)
                    .apply();

            Toast.makeText(activity, tr(activity,
                    "Downloading BY Drive " + info.versionName + "…",
                    "Đang tải BY Drive " + info.versionName + "…"),
                    Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
            // Any failure while building or enqueuing the request, such as an unparsable URL,
            // shows this toast and leaves the preferences untouched.
            Toast.makeText(activity, tr(activity,
                    "Unable to start the download.",
                    "Không thể bắt đầu tải bản cập nhật."),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ==================== Tiện ích ====================

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Takes the English text first and the Vietnamese second; the choice depends only on the
     * default locale, not on the context.
     */
    static String tr(Context context, String en, String vi) {
        return isVietnamese(context) ? vi : en;
    }

    private static boolean isVietnamese(Context context) {
        // Any language code starting with "vi" selects Vietnamese; every other code falls back to
        // English.
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US).startsWith("vi");
    }

    private static long getCurrentVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // From API 28, getLongVersionCode is used; older releases read the int versionCode
            // field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (Throwable ignored) {
            // A lookup failure yields 0, which makes any remote version look newer.
            return 0L;
        }
    }

    private static String getCurrentVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void postToast(Context context, String message) {
        // The toast is posted to the main looper because check's worker thread has no looper of
        // its own.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Plain holder filled either by fetch or by resume from the cache; its fields match the JSON
     * keys and the available_* preferences.
     */
    private static final class UpdateInfo {
        long versionCode;
        String versionName;
        String apkUrl;
        String sha256;
        String changelogVi;
        String changelogEn;
        String publishedAt;
        boolean force;
    }
}
