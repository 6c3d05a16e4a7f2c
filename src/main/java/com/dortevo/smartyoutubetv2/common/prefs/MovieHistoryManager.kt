/*
 * Keeps a newest-first list of recently watched MovieItem records, capped at ten, stored as one
 * Gson JSON array under a single key in a private SharedPreferences file. One process-wide
 * instance comes from instance(context). Each read or change loads the whole list through
 * loadEntries, works on it in memory and, when it writes, passes it to saveEntries, which trims
 * and serializes it back. All of these methods are synchronized on the instance, so one
 * load-modify-save cannot interleave with another. Removing entries also asks VideoResumeManager
 * to clear saved positions.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import java.io.Serializable

/**
 * Менеджер для хранения истории недавно просмотренных фильмов/сериалов
 * Хранит полную информацию о контенте (MovieItem)
 */
class MovieHistoryManager private constructor(context: Context) {
    /**
     * Stored as the application context so the singleton never keeps a shorter-lived Activity
     * context alive.
     */
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Запись истории просмотра с полной информацией о фильме
     */
    data class HistoryEntry(
        val slug: String,
        val movie: MovieItem,
        val sourceName: String? = null,
        val sourceUrl: String? = null,
        val episodeName: String? = null,
        val timestamp: Long = System.currentTimeMillis()
    ) : Serializable

    companion object {
        private const val PREF_FILE_NAME = "movie_history_prefs"
        private const val PREF_KEY_ENTRIES = "movie_history_entries_json"
        
        /**
         * Enforced on save, so after an add the oldest entry falls off the end.
         */
        const val MAX_HISTORY_ENTRIES = 10

        @Volatile
        private var instance: MovieHistoryManager? = null

        @JvmStatic
        @Synchronized
        fun instance(context: Context): MovieHistoryManager {
            // Created on the first call only; the context passed to later calls is ignored.
            if (instance == null) {
                instance = MovieHistoryManager(context.applicationContext)
            }
            return instance!!
        }
    }

    @Synchronized
    private fun loadEntries(): MutableList<HistoryEntry> {
        // No saved JSON yet means an empty history.
        val json = prefs.getString(PREF_KEY_ENTRIES, null) ?: return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<HistoryEntry>>() {}.type
            gson.fromJson(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            // Unreadable JSON is treated as empty history, and the next save overwrites it.
            mutableListOf()
        }
    }

    @Synchronized
    private fun saveEntries(entries: List<HistoryEntry>) {
        try {
            val trimmed = if (entries.size > MAX_HISTORY_ENTRIES) {
                entries.take(MAX_HISTORY_ENTRIES)
            } else {
                entries
            }
            // Writes asynchronously; any failure is swallowed, so callers never see save errors.
            prefs.edit().putString(PREF_KEY_ENTRIES, gson.toJson(trimmed)).apply()
        } catch (e: Exception) {
            // Ignore
        }
    }

    @Synchronized
    fun addMovie(
        movie: MovieItem?,
        sourceName: String? = null,
        sourceUrl: String? = null,
        episodeName: String? = null
    ) {
        // Items without a slug are never recorded.
        if (movie == null || movie.slug.isNullOrBlank()) return

        val entries = loadEntries()
        // Drops older copies with the same slug, or the same non-blank name (exact match), so
        // re-watching moves a title to the front rather than duplicating it.
        entries.removeAll { it.slug == movie.slug || (it.movie.name.isNotBlank() && it.movie.name == movie.name) }

        val finalSourceName = sourceName ?: movie.source
        // Only the named fields are copied; any other MovieItem property takes its constructor
        // default, and episodeName overrides the item's current episode.
        val storedMovie = MovieItem(
            slug = movie.slug,
            name = movie.name,
            movieTitle = movie.movieTitle,
            description = movie.description,
            thumbnailUrl = movie.thumbnailUrl,
            posterUrl = movie.posterUrl,
            backdropUrl = movie.backdropUrl,
            year = movie.year,
            yearInt = movie.yearInt,
            rating = movie.rating,
            genre = movie.genre,
            genres = movie.genres,
            country = movie.country,
            language = movie.language,
            lang = movie.lang,
            episodeCount = movie.episodeCount,
            episodeCurrent = episodeName ?: movie.episodeCurrent,
            isSeries = movie.isSeries,
            type = movie.type,
            url = movie.url,
            quality = movie.quality,
            duration = movie.duration,
            source = finalSourceName,
            isChannel = movie.isChannel
        )

        // Inserting at index 0 keeps newest first: with ten saved entries, the list grows to
        // eleven and saveEntries keeps the first ten.
        entries.add(
            0,
            HistoryEntry(
                slug = movie.slug,
                movie = storedMovie,
                sourceName = finalSourceName,
                sourceUrl = sourceUrl ?: movie.url,
                episodeName = episodeName,
                timestamp = System.currentTimeMillis()
            )
        )
        saveEntries(entries)
    }

    @Synchronized
    fun getHistoryMovies(): List<MovieItem> {
        return loadEntries()
            .take(MAX_HISTORY_ENTRIES)
            .map { entry ->
                entry.movie.apply {
                    // A stored source fills in only a blank one, while a non-blank stored URL or
                    // episode always replaces the movie's value; the objects are freshly
                    // deserialized, so the saved data is unchanged.
                    if (source.isNullOrBlank() && !entry.sourceName.isNullOrBlank()) {
                        source = entry.sourceName
                    }
                    if (!entry.sourceUrl.isNullOrBlank()) {
                        url = entry.sourceUrl
                    }
                    if (!entry.episodeName.isNullOrBlank()) {
                        episodeCurrent = entry.episodeName
                    }
                }
            }
    }

    @Synchronized
    fun getHistoryEntries(): List<HistoryEntry> = loadEntries().take(MAX_HISTORY_ENTRIES)

    @Synchronized
    fun isInHistory(slug: String?): Boolean {
        if (slug.isNullOrBlank()) return false
        return loadEntries().any { it.slug == slug }
    }

    @Synchronized
    fun removeMovieAndResume(slug: String?, url: String? = null, title: String? = null) {
        // With no criterion there is nothing to match, and resume cleanup is skipped too.
        if (slug.isNullOrBlank() && url.isNullOrBlank() && title.isNullOrBlank()) return
        val entries = loadEntries()
        // An entry goes if any given criterion matches; unlike addMovie, the title comparison
        // ignores case.
        val removed = entries.removeAll { entry ->
            (!slug.isNullOrBlank() && entry.slug == slug) ||
                (!url.isNullOrBlank() && (entry.sourceUrl == url || entry.movie.url == url)) ||
                (!title.isNullOrBlank() && entry.movie.name.equals(title, ignoreCase = true))
        }
        if (removed) {
            saveEntries(entries)
        }

        // Runs whether or not a history entry was removed, clearing positions under both the URL
        // and the slug keys.
        try {
            val resumeManager = VideoResumeManager.instance(appContext)
            url?.let { if (it.isNotBlank()) resumeManager.clearPosition(it) }
            slug?.let { if (it.isNotBlank()) resumeManager.clearPosition(it) }
        } catch (_: Exception) {
            // Ignore resume cleanup failures
        }
    }

    @Synchronized
    fun removeMovie(slug: String) {
        // Passes only the slug, so resume data is cleared by slug alone.
        removeMovieAndResume(slug)
    }

    @Synchronized
    fun clearHistory() {
        // Removes only the history key; saved resume positions stay.
        prefs.edit().remove(PREF_KEY_ENTRIES).apply()
    }
}
