/*
 * Describes one registry entry with its URL, enabled flag and plugin count, and converts lists of
 * entries to and from JSON with Gson.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable

data class JsonRegistry(
    var id: String = "",
    var name: String = "",
    var url: String = "",
    var isEnabled: Boolean = true,
    var lastUpdated: Long = 0,
    var pluginCount: Int = 0
) : Serializable {
    companion object {
        fun toJson(registries: List<JsonRegistry>): String = Gson().toJson(registries)
        fun fromJson(json: String): List<JsonRegistry> {
            // The TypeToken keeps the element type, so Gson builds JsonRegistry objects rather
            // than generic maps.
            val type = object : TypeToken<List<JsonRegistry>>() {}.type
            return Gson().fromJson(json, type)
        }
    }
}
