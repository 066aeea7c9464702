/*
 * Shows driving history as either daily reports or single trips, switched by two buttons. Both
 * buttons set showingDaily and call render. render reads from DriveRepository, builds a fresh
 * adapter and swaps in an empty-state message when the list has no items. Because render also runs
 * on every resume, the data is reloaded each time the screen comes back into view.
 */
package com.lorrizo.drive.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrizo.drive.R
import com.lorrizo.drive.data.DriveRepository

class HistoryActivity : AppCompatActivity() {
    private lateinit var repository: DriveRepository
    private lateinit var recycler: RecyclerView
    private lateinit var empty: TextView
    private lateinit var title: TextView
    private lateinit var dailyButton: Button
    private lateinit var tripsButton: Button
    /**
     * This flag is held only in memory, so a new instance always opens on daily reports.
     */
    private var showingDaily = true

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_history); repository = DriveRepository(this); recycler = findViewById(R.id.recyclerHistory); empty = findViewById(R.id.txtEmpty); title = findViewById(R.id.txtHistoryTitle); dailyButton = findViewById(R.id.btnDaily); tripsButton = findViewById(R.id.btnTrips); recycler.layoutManager = LinearLayoutManager(this); dailyButton.setOnClickListener { showingDaily = true; render() }; tripsButton.setOnClickListener { showingDaily = false; render() } }
    /**
     * Reloads from the repository so trips recorded while the screen was hidden appear.
     */
    override fun onResume() { super.onResume(); render() }

    /**
     * Replaces the whole adapter on each call, which resets the scroll position.
     */
    private fun render() {
        if (showingDaily) {
            // Hide days without any driving
            title.setText(R.string.daily_reports); val items = repository.getDailyReports().filter { it.distanceM > 0.0 || it.drivingMs > 0 }
            recycler.adapter = DailyReportAdapter(this, items); setEmpty(items.isEmpty())
        } else {
            title.setText(R.string.trip_history); val items = repository.getTrips(); recycler.adapter = TripAdapter(this, items); setEmpty(items.isEmpty())
        }
    }
    /**
     * Exactly one of the empty message and the list is visible at a time.
     */
    private fun setEmpty(empty: Boolean) { this.empty.visibility = if (empty) View.VISIBLE else View.GONE; recycler.visibility = if (empty) View.GONE else View.VISIBLE }
}
