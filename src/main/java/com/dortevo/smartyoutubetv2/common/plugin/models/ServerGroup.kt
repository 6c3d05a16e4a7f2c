package com.dortevo.smartyoutubetv2.common.plugin.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Represents a server (group of episodes) within a movie
 */
class ServerGroup(
    @SerializedName("name")
    var serverName: String = "",
    @SerializedName("episodes")
    var items: List<Episode> = emptyList()
) : Serializable
