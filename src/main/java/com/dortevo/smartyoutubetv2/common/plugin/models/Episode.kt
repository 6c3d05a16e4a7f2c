/*
 * Serializable episode record in which name and slug default to empty strings and every other
 * field is nullable and defaults to null.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

import java.io.Serializable

class Episode(
    var name: String = "",
    var slug: String = "",
    var id: String? = null,
    var posterUrl: String? = null,
    var thumbnailUrl: String? = null,
    var backdropUrl: String? = null,
    var duration: String? = null
) : Serializable
