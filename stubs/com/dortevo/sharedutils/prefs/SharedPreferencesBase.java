// Stand-in for the maker's sharedutils library: a base for the app's settings stores, kept
// in the app's default SharedPreferences file ("<packageName>_preferences").
package com.dortevo.sharedutils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesBase {
    private final SharedPreferences mPrefs;

    public SharedPreferencesBase(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
