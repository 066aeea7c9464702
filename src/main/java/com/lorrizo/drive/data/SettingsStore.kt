/*
 * Reads and writes user settings in one app-private SharedPreferences file, each property mapped
 * to its own key and each getter returning a default while the key is unset. Setters use apply(),
 * so later reads see the new value at once while the disk write finishes in the background.
 * Numeric settings are clamped only when written. For example, setting reminderHours to 30 stores
 * 24. Getters never re-check the range.
 */
package com.lorrizo.drive.data

import android.content.Context

/** Simple SharedPreferences-backed user settings / preferences. */
class SettingsStore(context: Context) {
    /**
     * Both enums are stored by constant name, so renaming a constant makes its saved value fail to
     * parse and read back as the default.
     */
    enum class Units { METRIC, IMPERIAL }
    enum class ThemeMode { SYSTEM, DARK, LIGHT }

    /**
     * All properties below share this single private file.
     */
    private val prefs = context.getSharedPreferences("by_drive_settings", Context.MODE_PRIVATE)

    /**
     * runCatching turns an unknown stored name, or a null caught by the !!, into METRIC instead of
     * throwing.
     */
    var units: Units
        get() = runCatching { Units.valueOf(prefs.getString(KEY_UNITS, Units.METRIC.name)!!) }
            .getOrDefault(Units.METRIC)
        set(value) { prefs.edit().putString(KEY_UNITS, value.name).apply() }

    /**
     * Same fallback scheme as units, defaulting to SYSTEM.
     */
    var themeMode: ThemeMode
        get() = runCatching { ThemeMode.valueOf(prefs.getString(KEY_THEME, ThemeMode.SYSTEM.name)!!) }
            .getOrDefault(ThemeMode.SYSTEM)
        set(value) { prefs.edit().putString(KEY_THEME, value.name).apply() }

    /** Continuous drive time (hours) before a reminder. */
    var reminderHours: Float
        get() = prefs.getFloat(KEY_REMINDER_HOURS, 4f)
        set(value) { prefs.edit().putFloat(KEY_REMINDER_HOURS, value.coerceIn(0f, 24f)).apply() }

    /** How many minutes before the reminder threshold a "warning" heads-up fires. */
    var warningLeadMinutes: Int
        get() = prefs.getInt(KEY_WARNING_LEAD, 5)
        set(value) { prefs.edit().putInt(KEY_WARNING_LEAD, value.coerceIn(0, 120)).apply() }

    /** Minutes of stillness needed for a rest to reset the accumulator. */
    var restResetMinutes: Int
        get() = prefs.getInt(KEY_REST_RESET, 15)
        set(value) { prefs.edit().putInt(KEY_REST_RESET, value.coerceIn(1, 240)).apply() }

    /** Minutes of motionless time needed before a trip is auto-ended. */
    var tripEndMinutes: Int
        get() = prefs.getInt(KEY_TRIP_END, 10)
        set(value) { prefs.edit().putInt(KEY_TRIP_END, value.coerceIn(1, 240)).apply() }

    /**
     * These four toggles all read as true until the user first sets them.
     */
    var autoStartTracking: Boolean
        get() = prefs.getBoolean(KEY_AUTO_START, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_START, value).apply() }

    var keepScreenOn: Boolean
        get() = prefs.getBoolean(KEY_KEEP_SCREEN, true)
        set(value) { prefs.edit().putBoolean(KEY_KEEP_SCREEN, value).apply() }

    var dailySummaryNotification: Boolean
        get() = prefs.getBoolean(KEY_DAILY_SUMMARY, true)
        set(value) { prefs.edit().putBoolean(KEY_DAILY_SUMMARY, value).apply() }

    var autoResumeMusic: Boolean
        get() = prefs.getBoolean(KEY_AUTO_RESUME_MUSIC, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_RESUME_MUSIC, value).apply() }

    /**
     * Reads as an empty string, never null, when nothing has been saved.
     */
    var lastMediaPackage: String
        get() = prefs.getString(KEY_LAST_MEDIA_PACKAGE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_LAST_MEDIA_PACKAGE, value).apply() }

    var lastMediaLabel: String
        get() = prefs.getString(KEY_LAST_MEDIA_LABEL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_LAST_MEDIA_LABEL, value).apply() }

    /**
     * These strings are the keys kept on disk; changing one orphans the old value and the setting
     * reverts to its default.
     */
    companion object {
        private const val KEY_UNITS = "units"
        private const val KEY_THEME = "theme"
        private const val KEY_REMINDER_HOURS = "reminder_hours"
        private const val KEY_WARNING_LEAD = "warning_lead"
        private const val KEY_REST_RESET = "rest_reset"
        private const val KEY_TRIP_END = "trip_end"
        private const val KEY_AUTO_START = "auto_start"
        private const val KEY_KEEP_SCREEN = "keep_screen"
        private const val KEY_DAILY_SUMMARY = "daily_summary"
        private const val KEY_AUTO_RESUME_MUSIC = "auto_resume_music"
        private const val KEY_LAST_MEDIA_PACKAGE = "last_media_package"
        private const val KEY_LAST_MEDIA_LABEL = "last_media_label"
    }
}
