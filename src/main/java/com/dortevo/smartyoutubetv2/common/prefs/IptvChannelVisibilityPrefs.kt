/*
 * Keeps three string sets in shared preferences, each stored as a JSON array under its own key:
 * hidden group names, hidden channel urls and favorite channel keys. Every setter reads the whole
 * set, changes it and writes it back through SharedPreferencesBase. Favorite keys come from
 * resolveFavoriteKey, which builds a numeric channel index or tvgId, optionally joined with the
 * playlist source, and falls back to the url. The isChannelFavorite lookups try those same forms,
 * so a favorite saved under any of them is found again. One shared instance is bound to the
 * application context.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortevo.sharedutils.prefs.SharedPreferencesBase

class IptvChannelVisibilityPrefs private constructor(
    context: Context
) : SharedPreferencesBase(context) {

    companion object {
        const val FAVORITES_GROUP_NAME = "Yêu thích"

        private const val PREF_KEY_HIDDEN_GROUPS = "iptv_hidden_groups"
        private const val PREF_KEY_HIDDEN_CHANNELS = "iptv_hidden_channels"
        private const val PREF_KEY_FAVORITE_CHANNELS = "iptv_favorite_channels"
        /**
         * Joins the stream part and the playlist source, so index 3 from source "a.m3u" becomes
         * "3|a.m3u".
         */
        private const val KEY_SEPARATOR = "|"

        @JvmStatic
        fun resolveFavoriteKey(url: String?, channelId: Int, playlistSource: String?): String? {
            if (url == null) {
                return null
            }
            val streamPart = channelId.takeIf { it >= 0 }?.toString() ?: return url
            return if (playlistSource.isNullOrEmpty()) {
                streamPart
            } else {
                "$streamPart$KEY_SEPARATOR$playlistSource"
            }
        }

        @JvmStatic
        fun resolveFavoriteKey(url: String?, tvgId: String?, playlistSource: String?): String? {
            if (url == null) {
                return null
            }
            val streamPart = tvgId?.takeIf { it.isNotEmpty() } ?: return url
            return if (playlistSource.isNullOrEmpty()) {
                streamPart
            } else {
                "$streamPart$KEY_SEPARATOR$playlistSource"
            }
        }

        @Volatile
        private var instance: IptvChannelVisibilityPrefs? = null

        /**
         * Synchronized so only one instance is created, built on the application context so the
         * singleton holds no Activity.
         */
        @JvmStatic
        @Synchronized
        fun instance(context: Context): IptvChannelVisibilityPrefs {
            return instance ?: IptvChannelVisibilityPrefs(context.applicationContext).also {
                instance = it
            }
        }
    }

    private val gson = Gson()

    /**
     * A missing key, a JSON null or unparsable JSON all yield a new empty set; the result is
     * always a freshly parsed mutable set that callers may change and then save.
     */
    fun getHiddenGroupNames(): MutableSet<String> {
        val json = getString(PREF_KEY_HIDDEN_GROUPS, null) ?: return mutableSetOf()
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            gson.fromJson<MutableSet<String>>(json, type) ?: mutableSetOf()
        } catch (_: Exception) {
            mutableSetOf()
        }
    }

    fun isGroupHidden(groupName: String): Boolean =
        getHiddenGroupNames().contains(groupName)

    /**
     * Rewrites the whole stored set, so adding an existing name or removing an absent one still
     * writes.
     */
    fun setGroupHidden(groupName: String, hidden: Boolean) {
        val groups = getHiddenGroupNames()
        if (hidden) groups.add(groupName) else groups.remove(groupName)
        saveHiddenGroups(groups)
    }

    fun getHiddenChannelUrls(): MutableSet<String> {
        val json = getString(PREF_KEY_HIDDEN_CHANNELS, null) ?: return mutableSetOf()
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            gson.fromJson<MutableSet<String>>(json, type) ?: mutableSetOf()
        } catch (_: Exception) {
            mutableSetOf()
        }
    }

    fun isChannelHidden(videoUrl: String): Boolean =
        getHiddenChannelUrls().contains(videoUrl)

    fun setChannelHidden(videoUrl: String, hidden: Boolean) {
        val channels = getHiddenChannelUrls()
        if (hidden) channels.add(videoUrl) else channels.remove(videoUrl)
        saveHiddenChannels(channels)
    }

    fun getFavoriteChannelUrls(): MutableSet<String> {
        val json = getString(PREF_KEY_FAVORITE_CHANNELS, null) ?: return mutableSetOf()
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            gson.fromJson<MutableSet<String>>(json, type) ?: mutableSetOf()
        } catch (_: Exception) {
            mutableSetOf()
        }
    }

    fun isChannelFavorite(videoUrl: String): Boolean =
        getFavoriteChannelUrls().contains(videoUrl)

    /**
     * Checks the raw url first, then "id|source", then the bare id; a negative id stops after the
     * url check, e.g. id 3 with source "a.m3u" matches a stored "3|a.m3u" or "3".
     */
    fun isChannelFavorite(videoUrl: String, channelId: Int, playlistSource: String?): Boolean {
        val favorites = getFavoriteChannelUrls()
        if (favorites.contains(videoUrl)) {
            return true
        }
        if (channelId < 0) {
            return false
        }
        if (!playlistSource.isNullOrEmpty() && favorites.contains("$channelId${KEY_SEPARATOR}$playlistSource")) {
            return true
        }
        return favorites.contains(channelId.toString())
    }

    /**
     * Mirrors the index lookup with tvgId; a null or empty tvgId matches only by url.
     */
    fun isChannelFavorite(videoUrl: String, tvgId: String?, playlistSource: String?): Boolean {
        val favorites = getFavoriteChannelUrls()
        if (favorites.contains(videoUrl)) {
            return true
        }
        if (tvgId.isNullOrEmpty()) {
            return false
        }
        if (!playlistSource.isNullOrEmpty() && favorites.contains("$tvgId${KEY_SEPARATOR}$playlistSource")) {
            return true
        }
        return favorites.contains(tvgId)
    }

    fun setChannelFavorite(videoUrl: String, favorite: Boolean) {
        // Passing -1 makes resolveFavoriteKey fall back to the url, so the stored key is the url
        // itself.
        setChannelFavorite(videoUrl, -1, null as String?, favorite)
    }

    fun setChannelFavorite(videoUrl: String, tvgId: String?, favorite: Boolean) {
        // With no playlist source the key is the bare tvgId, or the url when tvgId is null or
        // empty.
        setChannelFavorite(videoUrl, tvgId, null as String?, favorite)
    }

    fun setChannelFavorite(videoUrl: String, tvgId: String?, playlistSource: String?, favorite: Boolean) {
        val key = resolveFavoriteKey(videoUrl, tvgId, playlistSource)
        saveFavoriteKey(videoUrl, key, favorite)
    }

    fun setChannelFavorite(videoUrl: String, channelId: Int, playlistSource: String?, favorite: Boolean) {
        val key = resolveFavoriteKey(videoUrl, channelId, playlistSource)
        saveFavoriteKey(videoUrl, key, favorite)
    }

    /**
     * Unfavoriting also removes the raw url, so an entry stored under the url form is cleared
     * along with the composite key.
     */
    private fun saveFavoriteKey(videoUrl: String?, key: String?, favorite: Boolean) {
        if (key == null) {
            return
        }
        val favorites = getFavoriteChannelUrls()
        if (favorite) {
            favorites.add(key)
        } else {
            favorites.remove(key)
            videoUrl?.let { favorites.remove(it) }
        }
        saveFavoriteChannels(favorites)
    }

    /**
     * Writes empty JSON arrays instead of removing the keys; the getters then return empty sets.
     */
    fun clearAll() {
        saveHiddenGroups(mutableSetOf())
        saveHiddenChannels(mutableSetOf())
        saveFavoriteChannels(mutableSetOf())
    }

    private fun saveHiddenGroups(groups: Set<String>) {
        putString(PREF_KEY_HIDDEN_GROUPS, gson.toJson(groups))
    }

    private fun saveHiddenChannels(channels: Set<String>) {
        putString(PREF_KEY_HIDDEN_CHANNELS, gson.toJson(channels))
    }

    private fun saveFavoriteChannels(channels: Set<String>) {
        putString(PREF_KEY_FAVORITE_CHANNELS, gson.toJson(channels))
    }
}
