/*
 * Saves the subtitle position from slider drags and has the player re-apply subtitle styling when
 * the drag ends.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.widget.SeekBar
import android.widget.TextView

import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.IptvMedia3Player
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager

import java.util.Locale

class SubtitlePositionSeekBarListener(
        private val posLabel: TextView,
        private val prefs: M3uSourceManager,
        private val player: IptvMedia3Player
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            posLabel.text = String.format(Locale.US, "Vị trí phụ đề: %d (0=đáy, 100=đỉnh)", progress)
            // Stored as a fraction, so progress 50 gives 0.5.
            prefs.setSubtitlePositionFraction(progress / 100f)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
        // Runs on every release, even if no user change was saved during the drag.
        player.applySubtitleStyle()
    }
}
