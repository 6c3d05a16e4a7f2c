package com.dortevo.smartyoutubetv2.common.plugin.models

import com.google.gson.annotations.SerializedName

/**
 * A playable stream URL together with optional playback metadata.
 *
 * [streamUrl] is serialized under the "url" key; [url] is transient and never serialized.
 */
data class PlayerUrlInfo(
    @SerializedName("url") var streamUrl: String = "",
    @Transient var url: String? = null,
    var headers: Map<String, String>? = null,
    var images: List<String>? = null,
    var isEmbed: Boolean = false,
    var postBody: String? = null,
    var drmLicenseType: String? = null,
    var drmLicenseKey: String? = null,
    var drmUuid: String? = null,
    var manifestType: String? = null,
)
