/*
 * Wraps a detail lookup with a success flag and either MovieDetail or error.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

data class MovieDetailResponse(
    val success: Boolean = false,
    val data: MovieDetail? = null,
    val error: String? = null
)
