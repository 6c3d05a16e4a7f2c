package com.dortevo.smartyoutubetv2.common.plugin.models

/**
 * Plugin manifest.
 */
data class PluginManifest(
    val id: String = "",
    val name: String = "",
    val version: String = "",
    val baseUrl: String = "",
    val iconUrl: String? = null,
    val isEnabled: Boolean = true,
    val type: String = "MOVIE",
    val playerType: String? = null,
    val isChannelSource: Boolean = false
)
