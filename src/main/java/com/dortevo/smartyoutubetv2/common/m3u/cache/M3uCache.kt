/*
 * Stores a channel list as JSON in the app cache directory, with a second file holding the save
 * time in epoch milliseconds, and keeps the last saved or loaded list in memory. saveChannels
 * writes both files and fills the memory copy. loadChannels serves that copy first and otherwise
 * parses the JSON file. The validity and age checks read the save time lazily through
 * loadTimestamp, and clearCache deletes both files and resets memory.
 */
package com.dortevo.smartyoutubetv2.common.m3u.cache

import android.content.Context
import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

class M3uCache(private val context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()
    /**
     * Null means not loaded yet; callers always receive a fresh ArrayList copy, never this list
     * itself.
     */
    private var cachedChannels: List<M3uSource>? = null
    /**
     * Zero means the save time is unknown, and only then does loadTimestamp read the meta file.
     */
    private var cacheTimestamp: Long = 0

    private fun getCacheFile(): File = File(appContext.cacheDir, CACHE_FILE_NAME)
    private fun getMetaFile(): File = File(appContext.cacheDir, CACHE_META_FILE)

    fun saveChannels(channels: List<M3uSource>) {
        try {
            val json = gson.toJson(channels)
            val cacheFile = getCacheFile()
            val metaFile = getMetaFile()
            FileOutputStream(cacheFile).use { fos ->
                OutputStreamWriter(fos, StandardCharsets.UTF_8).use { w ->
                    w.write(json)
                    w.flush()
                }
            }
            // Set only after the JSON write succeeds, so a failed write keeps the previous
            // timestamp.
            cacheTimestamp = System.currentTimeMillis()
            FileOutputStream(metaFile).use { fos ->
                OutputStreamWriter(fos, StandardCharsets.UTF_8).use { w ->
                    w.write(cacheTimestamp.toString())
                    w.flush()
                }
            }
            // Copied so later changes to the caller's list do not alter the cache.
            cachedChannels = ArrayList(channels)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadChannels(): List<M3uSource> {
        try {
            // The memory copy wins even if the file has since been removed from disk.
            if (cachedChannels != null) return ArrayList(cachedChannels!!)
            val cacheFile = getCacheFile()
            if (!cacheFile.exists()) return emptyList()
            val json = StringBuilder()
            FileInputStream(cacheFile).use { fis ->
                BufferedReader(InputStreamReader(fis, StandardCharsets.UTF_8)).use { reader ->
                    reader.forEachLine { json.append(it) }
                }
            }
            val type = object : TypeToken<List<M3uSource>>() {}.type
            // Gson yields null for an empty file, which the return below turns into an empty list.
            cachedChannels = gson.fromJson(json.toString(), type)
            loadTimestamp()
            return if (cachedChannels != null) ArrayList(cachedChannels!!) else emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    fun isCacheValid(): Boolean = isCacheValid(DEFAULT_CACHE_DURATION_MS)

    fun isCacheValid(maxAgeMs: Long): Boolean {
        if (!getCacheFile().exists()) return false
        loadTimestamp()
        // Zero here means the meta file was missing, empty or unparsable, so the cache counts as
        // invalid.
        if (cacheTimestamp == 0L) return false
        // With the default 1,800,000 ms, a save made 1,000,000 ms ago is valid; one made 2,000,000
        // ms ago is not.
        return System.currentTimeMillis() - cacheTimestamp < maxAgeMs
    }

    fun getCacheSize(): Long {
        val f = getCacheFile()
        return if (f.exists()) f.length() else 0L
    }

    fun clearCache() {
        getCacheFile().delete()
        getMetaFile().delete()
        cachedChannels = null
        cacheTimestamp = 0
    }

    fun getCachedChannelCount(): Int = if (cachedChannels != null) cachedChannels!!.size else loadChannels().size

    fun getCacheAge(): Long {
        loadTimestamp()
        // A result of -1 marks an unknown save time rather than an age.
        if (cacheTimestamp == 0L) return -1
        return System.currentTimeMillis() - cacheTimestamp
    }

    private fun loadTimestamp() {
        try {
            // A timestamp already in memory is never reread from disk until clearCache resets it.
            if (cacheTimestamp != 0L) return
            val metaFile = getMetaFile()
            if (!metaFile.exists()) return
            FileInputStream(metaFile).use { fis ->
                BufferedReader(InputStreamReader(fis, StandardCharsets.UTF_8)).use { reader ->
                    val line = reader.readLine()
                    if (!TextUtils.isEmpty(line)) {
                        // Non-numeric text throws here, is caught below, and leaves the timestamp
                        // at zero.
                        cacheTimestamp = line.toLong()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val CACHE_FILE_NAME = "m3u_channels_cache.json"
        private const val CACHE_META_FILE = "m3u_cache_meta.txt"
        private const val DEFAULT_CACHE_DURATION_MS: Long = 30 * 60 * 1000L
    }
}
