/*
 * Describes one entry in a movie listing, and is also the element type of
 * MovieDetail.relatedMovies. Gson maps the keys "id", "title" and "episode_current" onto slug,
 * name and episodeCurrent.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Year and rating are strings, and yearInt is a separate numeric field. Unlike in MovieDetail,
 * slug is non-null and defaults to empty.
 */
class MovieItem(
    @SerializedName("id") var slug: String = "",
    @SerializedName("title") var name: String = "",
    var movieTitle: String? = null,
    var description: String? = null,
    var thumbnailUrl: String? = null,
    var posterUrl: String? = null,
    var backdropUrl: String? = null,
    var year: String? = null,
    var yearInt: Int = 0,
    var rating: String? = null,
    var genre: String? = null,
    var genres: List<String>? = null,
    var country: String? = null,
    var language: String? = null,
    var lang: String? = null,
    var episodeCount: Int = 0,
    @SerializedName("episode_current") var episodeCurrent: String? = null,
    var isSeries: Boolean = false,
    var type: String? = null,
    var url: String? = null,
    var quality: String? = null,
    var duration: String? = null,
    var source: String? = null,
    var isChannel: Boolean = false
) : Serializable
