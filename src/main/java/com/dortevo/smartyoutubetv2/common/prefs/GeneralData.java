/*
 * Keeps the chosen device mode in a private preferences file opened through the application
 * context. Each accessor reads or writes that file directly, so every instance sees the same
 * stored value.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings. The device mode is the UI the user picked: 1 TV, 2 phone.
 */
public class GeneralData {
    public static final int DEVICE_MODE_TV = 1;
    public static final int DEVICE_MODE_PHONE = 2;
    private static final String PREFS_NAME = "general_data";
    private static final String KEY_DEVICE_MODE = "device_mode";
    private final SharedPreferences mPrefs;

    private GeneralData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on each call; the object holds nothing but the preferences handle.
     */
    public static GeneralData instance(Context context) {
        return new GeneralData(context);
    }

    /**
     * Returns 0 until a mode is saved. That is neither TV nor phone, so isPhoneMode is false then.
     */
    public int getDeviceMode() {
        return mPrefs.getInt(KEY_DEVICE_MODE, 0);
    }

    public void setDeviceMode(int mode) {
        mPrefs.edit().putInt(KEY_DEVICE_MODE, mode).apply();
    }

    public boolean isPhoneMode() {
        return getDeviceMode() == DEVICE_MODE_PHONE;
    }
}
