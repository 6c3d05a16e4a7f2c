/*
 * Keeps the M3U playlist sources as one Gson-serialized JSON list under a single SharedPreferences
 * key, reached through a lazily created shared instance. Every read parses the stored JSON afresh,
 * and each change reads the whole list, edits it and writes it back. Lists returned to callers are
 * not stored unless addSource or removeSource persists them.
 */
package com.dortevo.smartyoutubetv2.common.m3u.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uPlaylistItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Persists the list of M3U playlist sources.
 * Stored as a JSON array inside SharedPreferences.
 */
public class M3uPlaylistData {
    /**
     * Created by the first call to instance; later calls reuse it whatever context they pass.
     */
    private static M3uPlaylistData sInstance;

    private static final String PREFS_NAME = "m3u_playlist_data";
    private static final String KEY_SOURCES = "playlist_sources";

    private final SharedPreferences mPrefs;
    private final Gson mGson;

    private M3uPlaylistData(Context context) {
        // The application context is used so the cached instance does not hold a short-lived
        // Activity context.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mGson = new Gson();
    }

    public static M3uPlaylistData instance(Context context) {
        if (sInstance == null) {
            sInstance = new M3uPlaylistData(context);
        }
        return sInstance;
    }

    public List<M3uPlaylistItem> getSources() {
        String json = mPrefs.getString(KEY_SOURCES, null);
        // No stored value, or one removed by clearSources, yields an empty modifiable list rather
        // than null.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // M3uPlaylistItem objects.
            Type listType = new TypeToken<List<M3uPlaylistItem>>() {}.getType();
            List<M3uPlaylistItem> list = mGson.fromJson(json, listType);
            // fromJson gives null for the JSON literal null, and malformed JSON throws; both fall
            // back to an empty list.
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Add a new M3U source. Duplicates (same URL) are ignored.
     * @return true if the source was added, false if the URL is empty or already existed.
     */
    public boolean addSource(String title, String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }

        url = url.trim();
        if (title == null || title.trim().isEmpty()) {
            title = url;
        } else {
            title = title.trim();
        }

        List<M3uPlaylistItem> sources = getSources();
        for (M3uPlaylistItem item : sources) {
            // The duplicate test is an exact, case-sensitive string match.
            if (url.equals(item.getUrl())) {
                return false;
            }
        }

        sources.add(new M3uPlaylistItem(title, url));
        persistSources(sources);
        return true;
    }

    /**
     * Remove a source by index.
     * @return true if removed successfully.
     */
    public boolean removeSource(int index) {
        List<M3uPlaylistItem> sources = getSources();
        // The index follows the order returned by getSources; out-of-range values leave storage
        // untouched.
        if (index >= 0 && index < sources.size()) {
            sources.remove(index);
            persistSources(sources);
            return true;
        }
        return false;
    }

    public void clearSources() {
        mPrefs.edit().remove(KEY_SOURCES).apply();
    }

    public boolean isEmpty() {
        return getSources().isEmpty();
    }

    private void persistSources(List<M3uPlaylistItem> sources) {
        String json = mGson.toJson(sources);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate getSources sees the change.
        mPrefs.edit().putString(KEY_SOURCES, json).apply();
    }
}
