/*
 * Keeps three player tweaks in a private preferences file: the network engine as one of the three
 * source constants, whether a resume prompt shows, and whether playback notifications are off.
 * Each getter reads the file with its own default, and each setter applies one key. The
 * notifications flag has no setter here.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Less common player settings.
 */
public class PlayerTweaksData {
    /**
     * Network engines of the player: the default one, Cronet, OkHttp.
     */
    public static final int PLAYER_DATA_SOURCE_DEFAULT = 0;
    public static final int PLAYER_DATA_SOURCE_CRONET = 1;
    public static final int PLAYER_DATA_SOURCE_OKHTTP = 2;
    private static final String PREFS_NAME = "player_tweaks_data";
    private static final String KEY_PLAYER_DATA_SOURCE = "player_data_source";
    private static final String KEY_RESUME_PROMPT = "resume_prompt_enabled";
    private static final String KEY_NOTIFICATIONS_DISABLED = "playback_notifications_disabled";
    private final SharedPreferences mPrefs;

    private PlayerTweaksData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PlayerTweaksData instance(Context context) {
        return new PlayerTweaksData(context);
    }

    public int getPlayerDataSource() {
        // An unset key gives PLAYER_DATA_SOURCE_DEFAULT. A stored value outside 0 to 2 comes back
        // as stored, since nothing checks it.
        return mPrefs.getInt(KEY_PLAYER_DATA_SOURCE, PLAYER_DATA_SOURCE_DEFAULT);
    }

    public void setPlayerDataSource(int source) {
        // Stores the value as given, with no range check against the three constants.
        mPrefs.edit().putInt(KEY_PLAYER_DATA_SOURCE, source).apply();
    }

    public boolean isResumePromptEnabled() {
        // True when unset, so the prompt is on until turned off.
        return mPrefs.getBoolean(KEY_RESUME_PROMPT, true);
    }

    public void setResumePromptEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_RESUME_PROMPT, enabled).apply();
    }

    public boolean isPlaybackNotificationsDisabled() {
        // False when unset, so notifications are not disabled by default.
        return mPrefs.getBoolean(KEY_NOTIFICATIONS_DISABLED, false);
    }
}
