/*
 * Maps slider drags to a volume boost percentage, shows it, and sets it on the player as a
 * multiplier.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.widget.SeekBar
import android.widget.TextView

import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.IptvMedia3Player

class VolumeBoostSeekBarListener(
        private val volLabel: TextView,
        private val player: IptvMedia3Player
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Progress 0 gives 100% (multiplier 1.0), and progress 20 gives 200%, passed to the
            // player as 2.0.
            val vol = 100 + (progress * 5)
            volLabel.text = "$vol%"
            player.setVolumeBoost(vol / 100f)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
    }
}
