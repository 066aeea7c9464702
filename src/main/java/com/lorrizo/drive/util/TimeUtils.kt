package com.lorrizo.drive.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats the millisecond durations and ISO dates the app stores.
 */
object TimeUtils {
    /**
     * Hours and zero-padded minutes for the main screen's tiles; 5,400,000 ms gives "1:30" and
     * anything under a minute, or negative, gives "0:00".
     */
    fun durationCompact(ms: Long): String {
        val minutes = ms.coerceAtLeast(0L) / 60_000L
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
    }

    /**
     * Words for notifications and history; 5,400,000 ms gives "1 h 30 min", 720,000 ms "12 min".
     */
    fun duration(ms: Long): String {
        val minutes = ms.coerceAtLeast(0L) / 60_000L
        return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
    }

    /**
     * DriveRepository keys days as "yyyy-MM-dd"; "2026-12-18" shows as "Fri, 18 Dec 2026" in an
     * English locale. A value that does not parse is shown as it is.
     */
    fun dateLabel(date: String): String =
        runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.getDefault())) }
            .getOrDefault(date)
}
