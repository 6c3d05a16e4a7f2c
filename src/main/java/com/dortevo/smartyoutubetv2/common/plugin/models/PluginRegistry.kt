package com.dortevo.smartyoutubetv2.common.plugin.models

/**
 * Versioned list of plugin sources.
 */
data class PluginRegistry(
    val version: Int = 0,
    val plugins: List<PluginSource> = emptyList()
)
