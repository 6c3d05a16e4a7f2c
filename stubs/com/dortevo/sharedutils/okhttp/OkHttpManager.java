// Stand-in for the maker's sharedutils library: the app-wide OkHttp client and the plain
// GET/HEAD requests made through it.
package com.dortevo.sharedutils.okhttp;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpManager {
    private static OkHttpManager sInstance;
    private final OkHttpClient mClient;

    private OkHttpManager() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized OkHttpManager instance() {
        if (sInstance == null) {
            sInstance = new OkHttpManager();
        }
        return sInstance;
    }

    /**
     * Drops the shared client, so that the next {@link #instance()} builds a new one (after a
     * network setting changed).
     */
    public static synchronized void unhold() {
        sInstance = null;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    public Response doGetRequest(String url) throws IOException {
        return mClient.newCall(new Request.Builder().url(url).get().build()).execute();
    }

    /**
     * A HEAD request whose redirects are not followed, so the caller can read the 3xx status
     * and its Location header.
     */
    public Response doHeadRequest(String url) throws IOException {
        OkHttpClient client = mClient.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        return client.newCall(new Request.Builder().url(url).head().build()).execute();
    }
}
