/*
 * Saves a subtitle size scale from slider drags, updating its label, and has the player re-apply
 * subtitle styling on release.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.widget.SeekBar
import android.widget.TextView

import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.IptvMedia3Player
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager

import java.util.Locale

class SubtitleSizeSeekBarListener(
        private val sizeLabel: TextView,
        private val prefs: M3uSourceManager,
        private val player: IptvMedia3Player
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Each step adds 0.05 to a base of 0.5, so progress 10 gives 1.0 and progress 30 gives
            // 2.0.
            val newScale = 0.5f + (progress * 0.05f)
            sizeLabel.text = String.format(Locale.US, "Cỡ phụ đề: %.2fx", newScale)
            prefs.setSubtitleSizeScale(newScale)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
        // Styling is applied once per release rather than on each progress step.
        player.applySubtitleStyle()
    }
}
