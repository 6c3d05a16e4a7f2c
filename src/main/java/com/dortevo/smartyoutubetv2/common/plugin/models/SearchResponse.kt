package com.dortevo.smartyoutubetv2.common.plugin.models

/**
 * Response from a plugin search operation
 */
data class SearchResponse(
    val success: Boolean = false,
    val results: List<MovieItem>? = null,
    val query: String? = null,
    val error: String? = null
)
