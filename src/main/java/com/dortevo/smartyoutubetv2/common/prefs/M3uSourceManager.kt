/*
 * Keeps a list of playlist sources and the index of the active one, saved as a JSON array plus an
 * int in shared preferences, alongside subtitle and text-to-speech settings kept under separate
 * keys. The constructor loads the list and index once. After that, each source change edits the
 * in-memory list first and then rewrites both keys through persistSources. Readers of the active
 * source clamp the index, so a stale stored index does not throw. Float settings are saved as
 * strings and clamped when read.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortevo.sharedutils.prefs.SharedPreferencesBase

class M3uSourceManager private constructor(context: Context) : SharedPreferencesBase(context) {

    private val gson = Gson()
    /**
     * getSources returns a new list but the same item objects, so editing an item's fields changes
     * this state without saving it.
     */
    private var sources = ArrayList<M3uSourceItem>()
    /**
     * Read from preferences without a range check, so it can point past the end of sources.
     */
    private var activeSourceIndex: Int = 0

    data class M3uSourceItem(
        @JvmField var name: String? = null,
        @JvmField var url: String? = null,
        @JvmField var isLocalFile: Boolean = false
    ) {
        override fun toString(): String = name ?: url ?: ""
    }

    init {
        loadSources()
    }

    fun getSources(): List<M3uSourceItem> = ArrayList(sources)

    fun getActiveSourceIndex(): Int = activeSourceIndex

    fun getActiveSourceUrl(): String {
        if (sources.isEmpty()) return DEFAULT_SOURCE_URL
        // With three sources and a stored index of 7, this reads source 2; an empty list or a null
        // url gives the default URL.
        val idx = activeSourceIndex.coerceIn(0, sources.size - 1)
        return sources[idx].url ?: DEFAULT_SOURCE_URL
    }

    fun getActiveSource(): M3uSourceItem? {
        if (sources.isEmpty()) return null
        val idx = activeSourceIndex.coerceIn(0, sources.size - 1)
        return sources[idx]
    }

    /**
     * Out-of-range indices are ignored, leaving the selection unchanged.
     */
    fun setActiveSource(index: Int) {
        if (index in sources.indices) {
            activeSourceIndex = index
            persistSources()
        }
    }

    /**
     * Sources are keyed by URL: adding a URL that is already present only renames that entry and
     * keeps its isLocalFile flag, so this method never adds a second item with the same URL.
     */
    fun addSource(name: String, url: String, isLocalFile: Boolean) {
        // Avoid exact duplicate
        for (s in sources) {
            if (TextUtils.equals(s.url, url)) {
                s.name = name
                persistSources()
                return
            }
        }
        sources.add(M3uSourceItem(name, url, isLocalFile))
        persistSources()
    }

    fun removeSource(index: Int) {
        if (index in sources.indices) {
            sources.removeAt(index)
            // Keeps the index on the same source: with active 2, removing 0 makes it 1.
            if (index < activeSourceIndex) {
                activeSourceIndex--
            }
            // Handles removing the active source when it was last: active 2 of 3, remove 2 → 1; an
            // empty list ends at 0.
            if (activeSourceIndex >= sources.size) {
                activeSourceIndex = Math.max(0, sources.size - 1)
            }
            persistSources()
        }
    }

    fun isLocalFile(index: Int): Boolean {
        if (index !in sources.indices) return false
        return sources[index].isLocalFile
    }

    fun isActiveSourceLocalFile(): Boolean = getActiveSource()?.isLocalFile ?: false

    fun isMlKitTranslationEnabled(): Boolean = getBoolean(PREF_KEY_MLKIT_TRANSLATION, false)

    fun setMlKitTranslationEnabled(enabled: Boolean) {
        putBoolean(PREF_KEY_MLKIT_TRANSLATION, enabled)
    }

    fun getTtsSpeechRate(): Float {
        // Missing or non-numeric text falls back to 1.0, then the value is clamped, so a stored
        // "5.0" reads as 3.0.
        val value = getString(PREF_KEY_TTS_SPEED, "1.0")?.toFloatOrNull() ?: 1.0f
        return value.coerceIn(0.5f, 3.0f)
    }

    fun setTtsSpeechRate(rate: Float) {
        putString(PREF_KEY_TTS_SPEED, rate.toString())
    }

    fun getTtsVolume(): Float {
        val value = getString(PREF_KEY_TTS_VOLUME, "1.0")?.toFloatOrNull() ?: 1.0f
        return value.coerceIn(0f, 2.0f)
    }

    fun setTtsVolume(volume: Float) {
        // Unlike the speech rate, volume is clamped both before saving and on read.
        putString(PREF_KEY_TTS_VOLUME, volume.coerceIn(0f, 2f).toString())
    }

    fun isTtsReadEnabled(): Boolean = getBoolean(PREF_KEY_TTS_READ, false)

    fun setTtsReadEnabled(enabled: Boolean) {
        putBoolean(PREF_KEY_TTS_READ, enabled)
    }

    fun getTtsEngine(): String? = getString(PREF_KEY_TTS_ENGINE, null)

    fun setTtsEngine(engine: String?) {
        putString(PREF_KEY_TTS_ENGINE, engine)
    }

    fun isOriginalSubtitleVisible(): Boolean = getBoolean(PREF_KEY_ORIG_SUB_VISIBLE, true)

    fun setOriginalSubtitleVisible(visible: Boolean) {
        putBoolean(PREF_KEY_ORIG_SUB_VISIBLE, visible)
    }

    fun isSubtitleBackgroundEnabled(): Boolean = getBoolean(PREF_KEY_SUB_BG, true)

    fun setSubtitleBackgroundEnabled(enabled: Boolean) {
        putBoolean(PREF_KEY_SUB_BG, enabled)
    }

    fun getSubtitleColor(): Int {
        val str = getString(PREF_KEY_SUB_COLOR, null)
        // Saved as decimal Int text, so opaque white is stored as "-1". Parsing through Long also
        // accepts "4294967295", which toInt folds back to -1. Missing or unparsable text gives
        // white.
        return if (str.isNullOrEmpty()) 0xFFFFFFFF.toInt() else try {
            str.toLong().toInt()
        } catch (e: NumberFormatException) {
            0xFFFFFFFF.toInt()
        }
    }

    fun setSubtitleColor(color: Int) {
        putString(PREF_KEY_SUB_COLOR, color.toString())
    }

    fun getSubtitleSizeScale(): Float {
        val value = getString(PREF_KEY_SUB_SIZE, "1.0")?.toFloatOrNull() ?: 1.0f
        return value.coerceIn(0.5f, 2.0f)
    }

    fun setSubtitleSizeScale(scale: Float) {
        putString(PREF_KEY_SUB_SIZE, scale.toString())
    }

    fun getSubtitlePositionFraction(): Float {
        val value = getString(PREF_KEY_SUB_POS, "0.0")?.toFloatOrNull() ?: 0.0f
        return value.coerceIn(0f, 1f)
    }

    fun setSubtitlePositionFraction(fraction: Float) {
        putString(PREF_KEY_SUB_POS, fraction.toString())
    }

    private fun loadSources() {
        val jsonStr = getString(PREF_KEY_SOURCES, null)
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                // The TypeToken keeps the generic element type so Gson builds M3uSourceItem
                // objects.
                val type = object : TypeToken<ArrayList<M3uSourceItem>>() {}.type
                sources = gson.fromJson<ArrayList<M3uSourceItem>>(jsonStr, type) ?: ArrayList()
            } catch (e: Exception) {
                e.printStackTrace()
                sources = ArrayList()
            }
        } else {
            sources = ArrayList()
        }
        activeSourceIndex = getInt(PREF_KEY_ACTIVE_SOURCE, 0)
    }

    private fun persistSources() {
        val jsonStr = gson.toJson(sources)
        putString(PREF_KEY_SOURCES, jsonStr)
        putInt(PREF_KEY_ACTIVE_SOURCE, activeSourceIndex)
    }

    companion object {
        private const val PREF_KEY_SOURCES = "m3u_sources_list"
        private const val PREF_KEY_ACTIVE_SOURCE = "m3u_active_source_index"
        private const val PREF_KEY_MLKIT_TRANSLATION = "mlkit_translation_enabled"
        private const val PREF_KEY_TTS_SPEED = "tts_speech_rate"
        private const val PREF_KEY_TTS_VOLUME = "tts_volume"
        private const val PREF_KEY_TTS_READ = "tts_read_enabled"
        private const val PREF_KEY_TTS_ENGINE = "tts_engine"
        private const val PREF_KEY_ORIG_SUB_VISIBLE = "orig_subtitle_visible"
        private const val PREF_KEY_SUB_BG = "subtitle_background_enabled"
        private const val PREF_KEY_SUB_COLOR = "subtitle_color"
        private const val PREF_KEY_SUB_SIZE = "subtitle_size_scale"
        private const val PREF_KEY_SUB_POS = "subtitle_position"

        private const val DEFAULT_SOURCE_URL = "https://iptv.example/tv/"
        private const val DEFAULT_SOURCE_NAME = "Mặc định (DemoTV)"

        @Volatile
        private var instance: M3uSourceManager? = null

        @JvmStatic
        fun instance(context: Context): M3uSourceManager {
            // Double-checked locking: the volatile field lets calls skip the lock once the
            // instance exists.
            return instance ?: synchronized(this) {
                instance ?: M3uSourceManager(context.applicationContext).also { instance = it }
            }
        }

        @JvmStatic
        fun getDefaultSourceUrl(): String = DEFAULT_SOURCE_URL

        @JvmStatic
        fun getDefaultSourceName(): String = DEFAULT_SOURCE_NAME
    }
}
