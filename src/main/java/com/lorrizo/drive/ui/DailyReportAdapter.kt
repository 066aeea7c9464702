/*
 * Binds one RecyclerView row per DailyStats entry from a fixed list passed in at construction.
 * Each row shows a date label and a trip count, then two summary lines. The lines are built by
 * joining distance, duration and speed strings from Units and TimeUtils with bullet separators.
 */
package com.lorrizo.drive.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorrizo.drive.R
import com.lorrizo.drive.data.DailyStats
import com.lorrizo.drive.util.TimeUtils
import com.lorrizo.drive.util.Units

class DailyReportAdapter(
    private val context: Context, private val items: List<DailyStats>
) : RecyclerView.Adapter<DailyReportAdapter.Holder>() {
    /**
     * Looks up the four text views once when the row is inflated, so binding does not search the
     * view tree again.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.txtDate)
        val trips: TextView = view.findViewById(R.id.txtTrips)
        val line1: TextView = view.findViewById(R.id.txtLine1)
        val line2: TextView = view.findViewById(R.id.txtLine2)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_daily_report, parent, false))
    override fun getItemCount(): Int = items.size
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val day = items[position]
        holder.date.text = TimeUtils.dateLabel(day.date)
        holder.trips.text = context.getString(R.string.trips_count, day.tripCount)
        // The first line joins total distance, driving time and average speed.
        holder.line1.text = Units.distance(context, day.distanceM) + "  •  " +
            TimeUtils.duration(day.drivingMs) + "  •  " +
            Units.speedWithUnit(context, day.avgSpeedMps) + " avg"
        // The second line joins maximum speed, longest trip distance and longest continuous
        // driving time, each after its label.
        holder.line2.text = context.getString(R.string.maximum) + " " +
            Units.speedWithUnit(context, day.maxSpeedMps) + "  •  " +
            context.getString(R.string.longest_trip) + " " +
            Units.distance(context, day.longestTripM) + "  •  " +
            context.getString(R.string.longest_continuous) + " " +
            TimeUtils.duration(day.longestContinuousMs)
    }
}
