/*
 * Saves the text-to-speech volume chosen on a slider as a fraction and shows it as a percentage
 * label.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.widget.SeekBar
import android.widget.TextView

import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager

import java.util.Locale

class TtsVolumeSeekBarListener(
        private val ttsVolumeLabel: TextView,
        private val prefs: M3uSourceManager
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // The doubled percent sign prints a single literal percent sign.
            ttsVolumeLabel.text = String.format(Locale.US, "Âm lượng đọc (TTS): %d%%", progress)
            // Progress 80 is stored as 0.8.
            prefs.setTtsVolume(progress / 100f)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
    }
}
