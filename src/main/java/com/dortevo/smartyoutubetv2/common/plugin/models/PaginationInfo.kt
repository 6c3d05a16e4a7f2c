/*
 * Page position for a listing; by default one empty page, with neighbours null and false.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

data class PaginationInfo(
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val totalItems: Int = 0,
    val nextPage: Int? = null,
    val previousPage: Int? = null,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false
)
