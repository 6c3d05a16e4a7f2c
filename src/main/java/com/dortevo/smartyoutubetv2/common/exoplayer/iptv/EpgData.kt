/*
 * Describes one programme guide entry and derives, on each read, its display title, whether it is
 * airing now and its percent elapsed, all from the current clock; the companion supplies the time
 * format, from EpgManager when available.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.iptv

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EpgData {
    data class EpgProgram(
        val title: String,
        val startTime: Date,
        val stopTime: Date,
        val description: String? = null,
        val channelId: String
    ) {
        /**
         * The description follows a colon only when non-blank and different from the title, so
         * title "News" with description "News" yields just "News".
         */
        val fullTitle: String get() {
            return if (description.isNullOrBlank() || description == title) {
                title
            } else {
                "$title: $description"
            }
        }

        /**
         * timeInMillis is epoch time, so the zone set here does not affect the comparison; the
         * interval includes the start instant but excludes the stop instant.
         */
        val isCurrent: Boolean get() {
            val tz = java.util.TimeZone.getTimeZone("GMT+7")
            val now = Calendar.getInstance(tz)
            val start = Calendar.getInstance(tz).apply { time = startTime }
            val stop = Calendar.getInstance(tz).apply { time = stopTime }

            val nowMs = now.timeInMillis
            val startMs = start.timeInMillis
            val stopMs = stop.timeInMillis

            // A zero-length entry, e.g. a placeholder program, is never current
            if (stopMs == startMs) return false
            // A stop time before the start time is taken to fall on the next day
            val endMs = if (stopMs < startMs) stopMs + 86400000L else stopMs

            return nowMs >= startMs && nowMs < endMs
        }

        /**
         * Unlike isCurrent, equal start and stop times are stretched to a full day here rather
         * than rejected.
         */
        val progress: Int get() {
            val tz = java.util.TimeZone.getTimeZone("GMT+7")
            val now = Calendar.getInstance(tz)
            val start = Calendar.getInstance(tz).apply { time = startTime }
            val stop = Calendar.getInstance(tz).apply { time = stopTime }

            val nowMs = now.timeInMillis
            val startMs = start.timeInMillis
            val stopMs = stop.timeInMillis

            // A stop time not after the start time is taken to fall on the next day
            val endMs = if (stopMs <= startMs) stopMs + 86400000L else stopMs

            val duration = endMs - startMs
            if (duration <= 0L) return 0

            val elapsed = nowMs - startMs

            // Start 10:00, stop 11:00, now 10:15 gives 15/60*100 = 25; before start this clamps to
            // 0, after the end to 100.
            return (elapsed.toFloat() / duration * 100).toInt().coerceIn(0, 100)
        }
    }

    companion object {
        /**
         * Re-evaluated on every access, so it follows EpgManager's current format.
         */
        @JvmStatic
        val DISPLAY_FORMAT: SimpleDateFormat get() {
            return getDisplayFormat()
        }

        @JvmStatic
        fun getDisplayFormat(): SimpleDateFormat {
            // Any exception, including from getInstance, falls back to hours:minutes in the
            // default locale.
            return try {
                EpgManager.getInstance().epgTimeFormat
            } catch (e: Exception) {
                SimpleDateFormat("HH:mm", Locale.getDefault())
            }
        }
    }
}
