package com.lorrizo.drive.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorrizo.drive.R
import com.lorrizo.drive.data.TripStats
import com.lorrizo.drive.util.TimeUtils
import com.lorrizo.drive.util.Units

import java.text.DateFormat
import java.util.Date

/**
 * One row a trip, newest first as DriveRepository returns them: start date and time, then
 * distance, driving time, average and maximum.
 */
class TripAdapter(
    private val context: Context, private val items: List<TripStats>
) : RecyclerView.Adapter<TripAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.txtDate)
        val line1: TextView = view.findViewById(R.id.txtLine1)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_trip, parent, false))
    override fun getItemCount(): Int = items.size
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val trip = items[position]
        holder.date.text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(trip.startEpochMs))
        holder.line1.text = Units.distance(context, trip.distanceM) + "  •  " +
            TimeUtils.duration(trip.drivingMs) + "  •  " +
            Units.speedWithUnit(context, trip.avgSpeedMps) + " avg  •  " +
            context.getString(R.string.maximum) + " " + Units.speedWithUnit(context, trip.maxSpeedMps)
    }
}
