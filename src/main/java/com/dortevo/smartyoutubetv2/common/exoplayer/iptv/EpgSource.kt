/*
 * Mutable EPG source record of name, URL and isM3uAuto flag; toString shows only the name.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.iptv

data class EpgSource(
    @JvmField var name: String,
    @JvmField var url: String,
    @JvmField var isM3uAuto: Boolean = false
) {
    override fun toString(): String {
        return name
    }
}
