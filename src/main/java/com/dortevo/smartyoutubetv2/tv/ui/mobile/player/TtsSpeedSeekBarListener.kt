/*
 * Saves the text-to-speech rate chosen on a slider and shows it in a label; no player is touched
 * here.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.widget.SeekBar
import android.widget.TextView

import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager

import java.util.Locale

class TtsSpeedSeekBarListener(
        private val ttsSpeedLabel: TextView,
        private val prefs: M3uSourceManager
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Each step adds 0.05 to a base of 0.5, so progress 10 gives a rate of 1.0.
            val newRate = 0.5f + (progress * 0.05f)
            ttsSpeedLabel.text = String.format(Locale.US, "Tốc độ đọc (TTS): %.2fx", newRate)
            prefs.setTtsSpeechRate(newRate)
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
    }
}
