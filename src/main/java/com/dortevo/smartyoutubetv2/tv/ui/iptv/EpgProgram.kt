/*
 * Holds one guide entry and derives display text and timing from it, treating a stop time earlier
 * than the start as running into the next day.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

data class EpgProgram(
    @JvmField val title: String,
    @JvmField val startTime: Date,
    @JvmField val stopTime: Date,
    val description: String? = null,
    val channelId: String
) {
    val fullTitle: String
        get() {
            // For title News and description Weather this gives News: Weather.
            if (description.isNullOrBlank() || description == title) return title
            return "$title: $description"
        }

    fun isCurrent(): Boolean {
        // Calendars in GMT+7
        val vnTimeZone = java.util.TimeZone.getTimeZone("GMT+7")
        val nowCal = java.util.Calendar.getInstance(vnTimeZone)
        val startCal = java.util.Calendar.getInstance(vnTimeZone).apply { time = startTime }
        val endCal = java.util.Calendar.getInstance(vnTimeZone).apply { time = stopTime }
        
        val nowMinutes = nowCal.timeInMillis
        val startMinutes = startCal.timeInMillis
        var endMinutes = endCal.timeInMillis
        
        // A zero-length entry, e.g. a placeholder program, is never current.
        if (endMinutes == startMinutes) return false
        // Handle cases where program ends after midnight (e.g. 23:00 - 01:30)
        if (endMinutes < startMinutes) endMinutes += 24 * 60 * 60 * 1000L
        
        // Start 23:00 with a stop of 01:30 the same day moves the stop to 01:30 next day, so 00:15
        // next day is current; the stop instant itself is not.
        return nowMinutes >= startMinutes && nowMinutes < endMinutes
    }

    fun getProgress(): Int {
        val vnTimeZone = java.util.TimeZone.getTimeZone("GMT+7")
        val nowCal = java.util.Calendar.getInstance(vnTimeZone)
        val startCal = java.util.Calendar.getInstance(vnTimeZone).apply { time = startTime }
        val endCal = java.util.Calendar.getInstance(vnTimeZone).apply { time = stopTime }
        
        val nowMinutes = nowCal.timeInMillis
        val startMinutes = startCal.timeInMillis
        var endMinutes = endCal.timeInMillis
        
        // Unlike isCurrent, equal start and stop also add a day, giving a 24-hour span.
        if (endMinutes <= startMinutes) endMinutes += 24 * 60 * 60 * 1000L
        
        val totalDuration = (endMinutes - startMinutes).toFloat()
        if (totalDuration <= 0) return 0
        
        val elapsed = (nowMinutes - startMinutes).toFloat()
        // For 20:00 to 21:00 at 20:15, 15 of 60 minutes gives 25; before the start it clamps to 0,
        // after the end to 100.
        return ((elapsed / totalDuration) * 100).toInt().coerceIn(0, 100)
    }
}
