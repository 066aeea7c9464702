/*
 * Edits app preferences held in SettingsStore. onCreate fills the spinners, text fields and
 * switches from the stored values. The Save button writes them all back, using a default for any
 * number field that does not parse. Spinner positions match the order of the lists built here:
 * Metric and Imperial, then System, Dark and Light. When the theme changes, the night mode is
 * applied app-wide and the activity is recreated. The version label and both UpdateManager calls
 * are wired up here as well.
 */
package com.lorrizo.drive.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat

import com.lorrizo.drive.R
import com.lorrizo.drive.UpdateManager
import com.lorrizo.drive.data.SettingsStore

class SettingsActivity : AppCompatActivity() {
    private lateinit var store: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        // The store is created before super.onCreate, so it is ready for everything that follows.
        store = SettingsStore(this); super.onCreate(savedInstanceState); setContentView(R.layout.activity_settings)
        val units: Spinner = findViewById(R.id.spinnerUnits)
        val theme: Spinner = findViewById(R.id.spinnerTheme)
        val reminder: EditText = findViewById(R.id.editReminderHours)
        val warning: EditText = findViewById(R.id.editWarningLead)
        val rest: EditText = findViewById(R.id.editRestReset)
        val trip: EditText = findViewById(R.id.editTripEnd)
        val autoStart: SwitchCompat = findViewById(R.id.switchAutoStart)
        val keep: SwitchCompat = findViewById(R.id.switchKeepScreen)
        val resume: SwitchCompat = findViewById(R.id.switchAutoResumeMusic)
        val summary: SwitchCompat = findViewById(R.id.switchDailySummary)

        units.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf(getString(R.string.metric), getString(R.string.imperial)))
        theme.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf(getString(R.string.theme_system), getString(R.string.theme_dark), getString(R.string.theme_light)))
        // Position 0 means metric, and any other unit maps to position 1.
        units.setSelection(if (store.units == SettingsStore.Units.METRIC) 0 else 1)
        theme.setSelection(when (store.themeMode) { SettingsStore.ThemeMode.SYSTEM -> 0; SettingsStore.ThemeMode.DARK -> 1; SettingsStore.ThemeMode.LIGHT -> 2 })
        reminder.setText(store.reminderHours.toString()); warning.setText(store.warningLeadMinutes.toString()); rest.setText(store.restResetMinutes.toString()); trip.setText(store.tripEndMinutes.toString())
        autoStart.isChecked = store.autoStartTracking; keep.isChecked = store.keepScreenOn; resume.isChecked = store.autoResumeMusic; summary.isChecked = store.dailySummaryNotification

        // Any failure or a null versionName leaves the version empty instead of crashing the
        // screen.
        val version = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (_: Throwable) { "" }
        findViewById<TextView>(R.id.txtVersion).text = getString(R.string.version_format, version)
        findViewById<Button>(R.id.btnCheckUpdate).setOnClickListener { UpdateManager.check(this, true) }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // The old theme is read before writing, so the check below sees whether the theme
            // really changed.
            val oldTheme = store.themeMode
            store.units = if (units.selectedItemPosition == 0) SettingsStore.Units.METRIC else SettingsStore.Units.IMPERIAL
            // Any position other than 1 or 2 falls back to SYSTEM.
            store.themeMode = when (theme.selectedItemPosition) { 1 -> SettingsStore.ThemeMode.DARK; 2 -> SettingsStore.ThemeMode.LIGHT; else -> SettingsStore.ThemeMode.SYSTEM }
            // A field that does not parse uses its default. For example, an empty reminder field
            // stores 4 and an empty warning field stores 5.
            store.reminderHours = reminder.text.toString().toFloatOrNull() ?: 4f
            store.warningLeadMinutes = warning.text.toString().toIntOrNull() ?: 5
            store.restResetMinutes = rest.text.toString().toIntOrNull() ?: 15
            store.tripEndMinutes = trip.text.toString().toIntOrNull() ?: 10
            store.autoStartTracking = autoStart.isChecked; store.keepScreenOn = keep.isChecked; store.autoResumeMusic = resume.isChecked; store.dailySummaryNotification = summary.isChecked
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
            // Only a changed theme triggers setDefaultNightMode and recreate, so saving other
            // settings keeps the screen as it is.
            if (oldTheme != store.themeMode) { AppCompatDelegate.setDefaultNightMode(when (store.themeMode) { SettingsStore.ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; SettingsStore.ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES; SettingsStore.ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO }); recreate() }
        }
    }
    /**
     * Runs on every resume, including a return from another screen, and hands this activity to
     * UpdateManager.
     */
    override fun onResume() { super.onResume(); UpdateManager.resumeAfterUnknownSourcesPermission(this) }
}
