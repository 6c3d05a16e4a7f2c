/*
 * Turns speed slider drags into a playback speed, snapping to nearby presets, then shows it in the
 * label and sets it on the player.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.widget.SeekBar
import android.widget.TextView

import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.IptvMedia3Player

import java.util.Locale

class SpeedSeekBarListener(
        private val presets: FloatArray,
        private val snapThreshold: Float,
        private val speedLabel: TextView,
        private val player: IptvMedia3Player
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Each slider step adds 0.05 to a base of 0.25, so progress 0 gives 0.25 and progress
            // 15 gives 1.0.
            val realProgress = 0.25f + (progress * 0.05f)
            // Snap to the first preset speed within the threshold
            var snapped = realProgress
            // Preset order matters: the first preset within the threshold wins, and if none is
            // that close the raw value is kept.
            for (preset in presets) {
                if (Math.abs(realProgress - preset) < snapThreshold) {
                    snapped = preset
                    break
                }
            }
            speedLabel.text = String.format(Locale.US, "%.2fx", snapped)
            player.setPlaybackSpeed(snapped)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
    }
}
