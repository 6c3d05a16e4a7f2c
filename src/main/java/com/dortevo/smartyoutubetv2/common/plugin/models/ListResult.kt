/*
 * Pairs one page of movie items with optional pagination info.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

class ListResult(
    var items: List<MovieItem> = emptyList(),
    var pagination: PaginationInfo? = null
)
