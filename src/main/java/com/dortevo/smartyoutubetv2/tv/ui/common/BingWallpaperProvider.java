/*
 * Fetches the URL of the current Bing daily wallpaper and keeps it in memory and in
 * SharedPreferences, together with the local date it was fetched on. getDailyUrl answers at once
 * from that cache when the stored date is today. Otherwise it reads Bing's image archive JSON on a
 * new thread and posts the result to the main thread. If the fetch fails, the callback gets
 * whatever URL was cached earlier, which may be from another day or null. A single shared instance
 * is built on the application context.
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;

/**
 * Provides daily Bing wallpaper image URLs.
 * Fetches featured Bing image and caches the URL in SharedPreferences with daily TTL.
 */
public class BingWallpaperProvider {
    private static final String TAG = "BingWallpaperProvider";
    private static final String PREFS_NAME = "bing_wallpaper";
    private static final String KEY_URL = "cached_url";
    private static final String KEY_DATE = "cached_date";
    private static final String BING_API = "https://www.bing.com/HPImageArchive.aspx?format=js&idx=0&n=1&mkt=vi-VN";
    /**
     * Prefix for the relative urlbase value returned by the archive JSON.
     */
    private static final String BING_BASE = "https://www.bing.com";
    /**
     * Created lazily by the first getInstance call.
     */
    private static BingWallpaperProvider sInstance;

    private final Context mContext;
    private final Handler mMainHandler;
    /**
     * In-memory copy of the stored URL. It is loaded in the constructor and overwritten by the
     * fetch thread, so it can hold an older day's URL.
     */
    private String mCachedUrl;

    public interface Callback {
        void onUrlReady(String url);
    }

    private BingWallpaperProvider(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        // Lets the fetch thread deliver its result on the main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        mCachedUrl = loadCachedUrl();
    }

    /**
     * Only the first caller's context is used. Contexts passed in later calls are ignored once the
     * instance exists.
     */
    public static BingWallpaperProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BingWallpaperProvider(context);
        }
        return sInstance;
    }

    /**
     * Get the daily Bing wallpaper URL.
     * Returns cached URL immediately if available and still valid (today).
     * Otherwise fetches fresh URL from Bing API on a background thread.
     */
    public void getDailyUrl(Callback callback) {
        // The date comes from the default time zone, so the cache expires at local midnight. A
        // date string stored yesterday no longer equals today's, which forces a fetch.
        String today = getTodayDate();
        String cachedDate = getCachedDate();

        // Return cached URL if still valid (same day)
        if (mCachedUrl != null && today.equals(cachedDate)) {
            // On a cache hit the callback runs synchronously on the caller's thread, not through
            // the main-thread handler.
            callback.onUrlReady(mCachedUrl);
            return;
        }

        // Fetch fresh URL from Bing
        new Thread(() -> {
            String freshUrl = null;
            try {
                // try-with-resources closes the response whatever the parse does.
                try (Response response = OkHttpManager.instance().doGetRequest(BING_API)) {
                if (response.isSuccessful() && response.body() != null) {
                    String json = response.body().string();
                    JsonObject root = new Gson().fromJson(json, JsonObject.class);
                    JsonArray images = root.getAsJsonArray("images");
                    // Only the first image is used. A missing array, element or field throws and
                    // is caught below.
                    JsonObject image = images.get(0).getAsJsonObject();
                    String urlbase = image.get("urlbase").getAsString();
                    freshUrl = BING_BASE + urlbase + "_1920x1080.jpg";
                    mCachedUrl = freshUrl;
                    // Stores the URL and today's date together, so the next call on the same day
                    // takes the cache path.
                    cacheUrl(freshUrl, today);
                }
                }
            } catch (Exception e) {
                // Network, HTTP and JSON errors are only logged. Control still reaches the
                // fallback below.
                Log.e(TAG, "Failed to fetch Bing wallpaper: " + e.getMessage());
            }

            // Falls back to the previous URL, which may be null if none was ever stored, so
            // callbacks must accept null.
            String result = (freshUrl != null) ? freshUrl : mCachedUrl;
            mMainHandler.post(() -> callback.onUrlReady(result));
        }).start();
    }

    private String loadCachedUrl() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_URL, null);
    }

    private String getCachedDate() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_DATE, null);
    }

    /**
     * apply() writes to disk asynchronously. The in-memory field is what later reads in this
     * process use first.
     */
    private void cacheUrl(String url, String date) {
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_URL, url)
                .putString(KEY_DATE, date)
                .apply();
    }

    private String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }
}
