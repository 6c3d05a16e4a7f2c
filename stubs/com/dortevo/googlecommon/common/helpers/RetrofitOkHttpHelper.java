// Stand-in for the maker's googlecommon library: holds the HTTP client of the YouTube API side,
// derived from the app-wide OkHttp client, and drops it when network settings change.
package com.dortevo.googlecommon.common.helpers;

import com.dortevo.sharedutils.okhttp.OkHttpManager;

import okhttp3.OkHttpClient;

public final class RetrofitOkHttpHelper {
    private static OkHttpClient sClient;

    private RetrofitOkHttpHelper() {
    }

    public static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = OkHttpManager.instance().getClient().newBuilder().build();
        }
        return sClient;
    }

    public static synchronized void resetClient() {
        sClient = null;
    }
}
