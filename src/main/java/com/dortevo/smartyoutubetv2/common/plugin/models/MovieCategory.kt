/*
 * Read-only group of movie items under an id and title, all nullable.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

data class MovieCategory(
    val id: String? = null,
    val title: String? = null,
    val items: List<MovieItem>? = null
)
