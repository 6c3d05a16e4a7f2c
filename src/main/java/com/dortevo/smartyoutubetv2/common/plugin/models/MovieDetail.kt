/*
 * Holds the full details of one title. Gson maps the JSON keys "id", "title", "episode_current"
 * and "episode_total" onto slug, name, episodeCurrent and episodeTotal. Java serialization also
 * needs ServerGroup and MovieItem to be Serializable.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Keys missing from
 * the JSON then leave name empty, year, rating and tmdbSeason at zero, and servers as an empty
 * list.
 */
class MovieDetail(
    @SerializedName("id") var slug: String? = null,
    @SerializedName("title") var name: String = "",
    var originName: String? = null,
    var posterUrl: String? = null,
    var backdropUrl: String? = null,
    var year: Int = 0,
    var quality: String? = null,
    var lang: String? = null,
    @SerializedName("episode_current") var episodeCurrent: String? = null,
    @SerializedName("episode_total") var episodeTotal: String? = null,
    var time: String? = null,
    var trailerUrl: String? = null,
    var description: String? = null,
    var type: String? = null,
    var status: String? = null,
    var category: String? = null,
    var country: String? = null,
    var casts: String? = null,
    var director: String? = null,
    var servers: List<ServerGroup> = emptyList(),
    var rating: Double = 0.0,
    var tmdbId: String? = null,
    var tmdbSeason: Int = 0,
    var tmdbType: String? = null,
    var relatedMovies: List<MovieItem>? = null
) : Serializable
