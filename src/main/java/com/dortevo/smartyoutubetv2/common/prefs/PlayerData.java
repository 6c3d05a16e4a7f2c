/*
 * Stores the players' repeat mode as an int in a private preferences file. The getter and setter
 * go straight to that file, and instance returns a new wrapper each time.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings. The playback mode is the repeat mode of the players (0 off, 2 list, 3 one).
 */
public class PlayerData {
    private static final String PREFS_NAME = "player_data";
    private static final String KEY_PLAYBACK_MODE = "playback_mode";
    private final SharedPreferences mPrefs;

    private PlayerData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PlayerData instance(Context context) {
        return new PlayerData(context);
    }

    /**
     * Defaults to 2, list repeat, when nothing is stored.
     */
    public int getPlaybackMode() {
        return mPrefs.getInt(KEY_PLAYBACK_MODE, 2);
    }

    public void setPlaybackMode(int mode) {
        // apply writes to disk in the background, but the in-memory value updates at once, so a
        // following getPlaybackMode already sees the new mode.
        mPrefs.edit().putInt(KEY_PLAYBACK_MODE, mode).apply();
    }
}
