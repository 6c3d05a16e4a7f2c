/*
 * Writes display metadata for favorited playlist channels to a JSON file in the app's files
 * directory, and reads it back. save first numbers the channels that are not hidden, using the
 * hidden sets from IptvChannelVisibilityPrefs. It then matches each channel against the given
 * favorite keys in several ways and writes one FavoriteEntry per match. load and clear only touch
 * the file.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource
import java.io.File
import kotlin.text.Charsets

/**
 * Stores metadata of favorite channels in a JSON file.
 */
class IptvFavoritesStore private constructor(context: Context) {

    companion object {
        private const val FILE_NAME = "iptv_favorites_store.json"

        @Volatile
        private var instance: IptvFavoritesStore? = null

        @JvmStatic
        @Synchronized
        fun instance(context: Context): IptvFavoritesStore {
            return instance ?: IptvFavoritesStore(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Every field is nullable with a default, so Gson can read entries that lack some fields.
     */
    data class FavoriteEntry(
        val tvgId: String? = null,
        val title: String? = null,
        val logoUrl: String? = null,
        val groupTitle: String? = null,
        val playlistSource: String? = null,
        val url: String? = null
    )

    private val appContext = context.applicationContext
    private val gson = Gson()

    private val storeFile: File
        get() = File(appContext.filesDir, FILE_NAME)

    /**
     * Save metadata for favorited channels.
     * Channels that are hidden (by group or individually) get no remapped index,
     * so they can only match by url or tvgId.
     */
    fun save(channels: List<M3uSource>, favoriteKeys: Set<String>) {
        val prefs = IptvChannelVisibilityPrefs.instance(appContext)
        val hiddenGroups = prefs.getHiddenGroupNames()
        val hiddenUrls = prefs.getHiddenChannelUrls()

        // Indices count only visible channels: for A visible, B in a hidden group and C visible, A
        // gets 0 and C gets 1; a visible channel with a null url still advances the counter.
        val remappedIndexByUrl = mutableMapOf<String, Int>()
        var remappedIndex = 0
        channels.forEach { source ->
            val groupName = source.groupTitle?.takeIf { it.isNotEmpty() } ?: "Khác"
            val groupHidden = groupName in hiddenGroups
            val channelHidden = source.url != null && source.url in hiddenUrls

            if (!groupHidden && !channelHidden) {
                source.url?.let { remappedIndexByUrl[it] = remappedIndex }
                remappedIndex++
            }
        }

        // A channel counts as a favorite if its url, its index-based key, its tvgId (or name), or
        // its tvgId-based key is among favoriteKeys.
        val favChannels = channels.filter { source ->
            val id = source.url?.let { remappedIndexByUrl[it] }
            val favKey = if (id != null) IptvChannelVisibilityPrefs.resolveFavoriteKey(source.url, id, source.playlistSource) else null
            (source.url != null && source.url in favoriteKeys)
                || (favKey != null && favKey in favoriteKeys)
                || (source.tvgId ?: source.name)?.let { it in favoriteKeys } == true
                || IptvChannelVisibilityPrefs.resolveFavoriteKey(source.url, source.tvgId, source.playlistSource) in favoriteKeys
        }
        // tvgId falls back to name and logoUrl to tvgLogo, matching the forms the filter above
        // tried.
        val entries = favChannels.map { source ->
            FavoriteEntry(
                tvgId = source.tvgId ?: source.name,
                title = source.name,
                logoUrl = source.logoUrl ?: source.tvgLogo,
                groupTitle = source.groupTitle,
                playlistSource = source.playlistSource
            )
        }

        // Write errors are printed and swallowed, so save never throws for I/O.
        try {
            storeFile.writeText(gson.toJson(entries), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun load(): List<FavoriteEntry> {
        // A missing file, a read error or malformed JSON all give an empty list.
        if (!storeFile.exists()) return emptyList()
        return try {
            val json = storeFile.readText(Charsets.UTF_8)
            val type = object : TypeToken<List<FavoriteEntry>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun clear() {
        // The delete result is ignored; after it load returns an empty list.
        storeFile.delete()
    }
}
