/*
 * Holds a playlist entry's name and URL, and classifies the URL as local or remote.
 */
package com.dortevo.smartyoutubetv2.common.m3u.models

data class M3uPlaylistItem(
    var name: String? = null,
    var url: String? = null
) {
    fun isLocalFile(): Boolean {
        // A null url is not local; any non-HTTP(S) scheme counts as local.
        return url?.let { !it.startsWith("http://") && !it.startsWith("https://") } ?: false
    }

    override fun toString(): String {
        return "M3uPlaylistItem(name='$name', url='$url')"
    }
}
