/*
 * Response wrapper whose success flag defaults to false, with a nullable category list and error
 * message.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

data class CategoryListResponse(
    val success: Boolean = false,
    val categories: List<MovieCategory>? = null,
    val error: String? = null
)
