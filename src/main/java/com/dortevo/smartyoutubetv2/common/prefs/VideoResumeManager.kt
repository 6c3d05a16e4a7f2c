/*
 * Stores playback positions for videos as one JSON map in shared preferences, so that playback can
 * resume later. Callers share a single instance obtained through the companion, and each public
 * method is synchronized. Every save or clear reloads the whole map, changes it and writes it all
 * back. Keys are normalized first, so links that differ only after '?' share one entry. Positions
 * under 10 seconds or within 15 seconds of the end are never saved or returned, and the map is
 * capped at 300 entries by dropping the least recently updated ones.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class VideoResumeManager private constructor(context: Context) {
    companion object {
        private const val PREF_FILE_NAME = "video_resume_manager_prefs"
        private const val PREF_KEY_ENTRIES = "resume_entries_json"

        /**
         * Positions below this many milliseconds are neither saved nor returned.
         */
        private const val MIN_VALID_POSITION_MS = 10_000L
        /**
         * A position this close to a known duration counts as finished and clears the entry.
         */
        private const val END_BUFFER_THRESHOLD_MS = 15_000L
        private const val MAX_ENTRIES = 300

        @Volatile
        private var instance: VideoResumeManager? = null

        @JvmStatic
        @Synchronized
        fun instance(context: Context): VideoResumeManager {
            // Lazy creation under the companion's lock; it keeps only the application context,
            // never the caller's own context.
            return instance ?: VideoResumeManager(context.applicationContext).also {
                instance = it
            }
        }

        @JvmStatic
        fun formatTime(timeMs: Long): String {
            // Zero or negative times, including an unknown position, show as 00:00.
            if (timeMs <= 0L) {
                return "00:00"
            }

            val totalSeconds = timeMs / 1000
            val hours = totalSeconds / 3600
            val minutes = (totalSeconds % 3600) / 60
            val seconds = totalSeconds % 60

            // Example: 3,725,000 ms is 3725 s, shown as 1:02:05, while 65,000 ms shows as 01:05
            // with no hours part.
            return if (hours > 0) {
                String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
            }
        }
    }

    data class ResumeEntry(
        val videoKey: String,
        val title: String? = null,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val lastUpdatedTime: Long = System.currentTimeMillis()
    )


    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    // Trims the key and drops any query part after '?'
    private fun normalizeKey(key: String?): String {
        if (key == null || key.isBlank()) {
            return ""
        }

        /**
         * Example: "abc?t=30" and " abc " both become "abc".
         */
        return key.trim().split("?")[0]
    }

    @Synchronized
    private fun loadEntries(): MutableMap<String, ResumeEntry> {
        val json = prefs.getString(PREF_KEY_ENTRIES, null) ?: return linkedMapOf()

        return try {
            val type = object : TypeToken<Map<String, ResumeEntry>>() {}.type
            // A null parse result or any parse error gives an empty map, so corrupt data drops all
            // saved entries.
            gson.fromJson<Map<String, ResumeEntry>>(json, type)?.toMutableMap() ?: linkedMapOf()
        } catch (_: Exception) {
            linkedMapOf()
        }
    }

    @Synchronized
    private fun saveEntries(entries: MutableMap<String, ResumeEntry>) {
        try {
            // Example: with 302 entries, the 2 with the oldest lastUpdatedTime are removed. The
            // keys are collected into a separate list first, so the map isn't changed while it is
            // being iterated.
            if (entries.size > MAX_ENTRIES) {
                entries.entries
                    .sortedBy { it.value.lastUpdatedTime }
                    .take(entries.size - MAX_ENTRIES)
                    .map { it.key }
                    .forEach { entries.remove(it) }
            }

            prefs.edit()
                .putString(PREF_KEY_ENTRIES, gson.toJson(entries))
                .apply()
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun savePosition(videoKey: String?, title: String?, positionMs: Long, durationMs: Long) {
        val key = normalizeKey(videoKey)
        if (key.isEmpty()) {
            return
        }

        // Example: duration 600,000 and position 590,000 reach the 585,000 cutoff, so the entry is
        // cleared. A duration of 0 (unknown) skips this check.
        if (durationMs > 0L && positionMs >= durationMs - END_BUFFER_THRESHOLD_MS) {
            clearPosition(key)
            return
        }

        // Too early to save; any older entry for this key is left as it was.
        if (positionMs < MIN_VALID_POSITION_MS) {
            return
        }

        // Read, modify and write the full map; a new timestamp marks this entry as most recent for
        // eviction.
        val entries = loadEntries()
        entries[key] = ResumeEntry(
            videoKey = key,
            title = title,
            positionMs = positionMs,
            durationMs = durationMs,
            lastUpdatedTime = System.currentTimeMillis()
        )
        saveEntries(entries)
    }

    @Synchronized
    fun getSavedPosition(videoKey: String?): Long {
        // 0 means there is no usable entry.
        return getResumeEntry(videoKey)?.positionMs ?: 0L
    }

    @Synchronized
    fun getResumeEntry(videoKey: String?): ResumeEntry? {
        val key = normalizeKey(videoKey)
        if (key.isEmpty()) {
            return null
        }

        val entry = loadEntries()[key] ?: return null

        // The filters are checked again on read, so stored data that breaks the save rules is not
        // returned.
        if (entry.positionMs < MIN_VALID_POSITION_MS) {
            return null
        }

        if (entry.durationMs > 0L && entry.positionMs >= entry.durationMs - END_BUFFER_THRESHOLD_MS) {
            return null
        }

        return entry
    }

    @Synchronized
    fun clearPosition(videoKey: String?) {
        val key = normalizeKey(videoKey)
        if (key.isEmpty()) {
            return
        }

        val entries = loadEntries()
        // Storage is rewritten only when an entry was actually removed.
        if (entries.remove(key) != null) {
            saveEntries(entries)
        }
    }
}
