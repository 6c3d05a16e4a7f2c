// Temporary stand-in (branch movie-ui) so the movie detail screen compiles before the iptv-players
// branch does: delete this file when merging MobileIptvPlayerActivity.
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import androidx.appcompat.app.AppCompatActivity
import com.dortevo.smartyoutubetv2.common.app.models.data.Video

class MobileIptvPlayerActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun setPlaylist(list: List<Video>?) {}
    }
}
