/*
 * Reads the browse screens' grid scale and theme resource from their own private preferences file.
 * Neither value is written here, and both fall back to defaults when unset.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Look of the TV browse screens.
 */
public class MainUIData {
    private static final String PREFS_NAME = "main_ui_data";
    private static final String KEY_VIDEO_GRID_SCALE = "video_grid_scale";
    private static final String KEY_BROWSE_THEME = "browse_theme_res_id";
    private final SharedPreferences mPrefs;

    public static class ColorScheme {
        /**
         * 0 or less keeps the activity's own theme.
         */
        public final int browseThemeResId;

        public ColorScheme(int browseThemeResId) {
            this.browseThemeResId = browseThemeResId;
        }
    }

    private MainUIData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static MainUIData instance(Context context) {
        return new MainUIData(context);
    }

    public float getVideoGridScale() {
        // Defaults to 1.0 when no scale has been stored.
        return mPrefs.getFloat(KEY_VIDEO_GRID_SCALE, 1.0f);
    }

    /**
     * Returns a fresh ColorScheme on each call. An unset key yields 0, which by the field's rule
     * keeps the activity's own theme.
     */
    public ColorScheme getColorScheme() {
        return new ColorScheme(mPrefs.getInt(KEY_BROWSE_THEME, 0));
    }
}
