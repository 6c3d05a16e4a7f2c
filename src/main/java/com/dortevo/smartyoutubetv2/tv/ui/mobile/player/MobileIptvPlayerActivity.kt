package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import androidx.appcompat.app.AppCompatActivity
import com.dortevo.smartyoutubetv2.common.app.models.data.Video

/**
 * Early smallest version (dm-local), so that the callers compile until the iptv-players branch
 * brings the real phone player: it keeps the queue.
 */
class MobileIptvPlayerActivity : AppCompatActivity() {
    companion object {
        private var sPlaylist: List<Video>? = null

        @JvmStatic
        fun setPlaylist(playlist: List<Video>?) {
            sPlaylist = playlist
        }
    }
}
