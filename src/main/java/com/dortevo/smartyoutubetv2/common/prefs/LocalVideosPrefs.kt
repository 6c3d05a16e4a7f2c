/*
 * Stores the repeat mode for local video playback as one integer preference and maps each mode to
 * a display string, a short label and a drawable. Callers reach one shared instance through
 * instance(), either directly or through the static wrappers. toggleRepeatMode reads, advances and
 * writes the value in a single call.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import android.content.Context
import com.dortevo.sharedutils.prefs.SharedPreferencesBase
import com.dortevo.smartyoutubetv2.common.R

class LocalVideosPrefs private constructor(context: Context) : SharedPreferencesBase(context) {

    /**
     * With nothing stored, the mode reads as REPEAT_MODE_ALL.
     */
    fun getRepeatMode(): Int = getInt(PREF_KEY_LOCAL_REPEAT_MODE, REPEAT_MODE_ALL)

    fun setRepeatMode(mode: Int) {
        putInt(PREF_KEY_LOCAL_REPEAT_MODE, mode)
    }

    fun toggleRepeatMode(): Int {
        // Cycles NONE (0) → ONE (1) → ALL (2) → NONE, because (2 + 1) % 3 is 0; a stored value of
        // 5 also lands on 0.
        val next = (getRepeatMode() + 1) % 3
        setRepeatMode(next)
        return next
    }

    companion object {
        const val REPEAT_MODE_NONE = 0
        const val REPEAT_MODE_ONE  = 1
        const val REPEAT_MODE_ALL  = 2

        private const val PREF_KEY_LOCAL_REPEAT_MODE = "local_videos_repeat_mode"

        @Volatile private var sInstance: LocalVideosPrefs? = null

        /**
         * Synchronized so concurrent first calls still create one instance, which holds the
         * application context rather than the caller's.
         */
        @Synchronized
        @JvmStatic
        fun instance(context: Context): LocalVideosPrefs {
            if (sInstance == null) {
                sInstance = LocalVideosPrefs(context.applicationContext)
            }
            return sInstance!!
        }

        @JvmStatic fun getRepeatMode(context: Context): Int = instance(context).getRepeatMode()
        @JvmStatic fun setRepeatMode(context: Context, mode: Int) = instance(context).setRepeatMode(mode)
        @JvmStatic fun toggleRepeatMode(context: Context): Int = instance(context).toggleRepeatMode()

        @JvmStatic fun getRepeatModeName(context: Context, mode: Int): String = when (mode) {
            REPEAT_MODE_ONE  -> context.getString(R.string.local_repeat_mode_one)
            REPEAT_MODE_ALL  -> context.getString(R.string.local_repeat_mode_all)
            else             -> context.getString(R.string.local_repeat_mode_none)
        }

        /**
         * These labels are hard-coded strings, unlike getRepeatModeName, which reads resources;
         * any unknown mode gets the no-repeat label and icon.
         */
        @JvmStatic fun getRepeatModeShortLabel(mode: Int): String = when (mode) {
            REPEAT_MODE_ONE  -> "Lặp 1"
            REPEAT_MODE_ALL  -> "Tất cả"
            else             -> "Không lặp"
        }

        @JvmStatic fun getRepeatModeIcon(mode: Int): Int = when (mode) {
            REPEAT_MODE_ONE  -> R.drawable.ic_repeat_one
            REPEAT_MODE_ALL  -> R.drawable.ic_repeat_all
            else             -> R.drawable.ic_repeat_off
        }
    }
}
