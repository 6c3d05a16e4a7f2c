/*
 * Holds the SponsorBlock on/off switch in its own private preferences file, off until set.
 * instance returns a new wrapper each time, and all wrappers share the same file.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SponsorBlock settings.
 */
public class SponsorBlockData {
    private static final String PREFS_NAME = "sponsor_block_data";
    private static final String KEY_ENABLED = "sponsor_block_enabled";
    private final SharedPreferences mPrefs;

    private SponsorBlockData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SponsorBlockData instance(Context context) {
        return new SponsorBlockData(context);
    }

    public boolean isSponsorBlockEnabled() {
        // False when the key is missing, so the feature starts disabled.
        return mPrefs.getBoolean(KEY_ENABLED, false);
    }

    public void setSponsorBlockEnabled(boolean enabled) {
        // apply persists in the background, and readers see the change at once.
        mPrefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
