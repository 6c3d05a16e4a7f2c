package com.dortevo.smartyoutubetv2.common.exoplayer.iptv

data class EpgSource(
    var name: String,
    var url: String,
    var isM3uAuto: Boolean = false
) {
    /**
     * Yields only the name; url and isM3uAuto never appear when printed.
     */
    override fun toString(): String {
        return name
    }
}
