/*
 * Holds one plugin source's metadata and turns lists of sources into JSON and back with Gson.
 * toString and the effective-version getters supply fallbacks when fields are empty or null.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable

/**
 * Represents a JavaScript plugin source
 */
class PluginSource @JvmOverloads constructor(
    @JvmField var id: String = "",
    @JvmField var name: String = "",
    @JvmField var version: String = "",
    @JvmField var scriptUrl: String = "",
    @JvmField var iconUrl: String? = null,
    @JvmField var isEnabled: Boolean = true,
    @JvmField var serverVersion: String? = null,
    @JvmField var author: String? = null,
    @JvmField var description: String? = null,
    @JvmField var registryUrl: String? = null,
    @JvmField var isInstalled: Boolean = true,
    @JvmField var isCustom: Boolean = false,
    @JvmField var url: String? = null,
    @JvmField var enabled: Boolean = true,
    @JvmField var isJsPlugin: Boolean = false,
    @JvmField var addedTimestamp: Long = System.currentTimeMillis(),
    @JvmField var localJsContent: String? = null
) : Serializable {
    companion object {
        fun toJson(sources: List<PluginSource>): String {
            return Gson().toJson(sources)
        }

        fun fromJson(json: String): List<PluginSource> {
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds PluginSource objects instead of generic maps.
            val type = object : TypeToken<List<PluginSource>>() {}.type
            return Gson().fromJson(json, type)
        }
    }

    override fun toString(): String {
        // An empty name falls back to url, then scriptUrl; e.g. name "" and url null shows
        // scriptUrl.
        return if (name.isEmpty()) url ?: scriptUrl else name
    }

    val effectiveVersion: String
        get() = if (version.isNotEmpty()) version else "1.0.0"

    /**
     * Chains through effectiveVersion, so a null serverVersion with an empty version yields
     * "1.0.0".
     */
    val effectiveServerVersion: String
        get() = serverVersion ?: effectiveVersion
}
