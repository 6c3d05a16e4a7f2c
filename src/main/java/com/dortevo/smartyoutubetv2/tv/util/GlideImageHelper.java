package com.dortevo.smartyoutubetv2.tv.util;

import android.net.Uri;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Image URLs for Glide: http(s) URLs are sent with a browser User-Agent and the image host as Referer,
 * since some movie image hosts refuse requests without them.
 */
public class GlideImageHelper {
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    public static Object getGlideUrl(String url) {
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        Uri uri = Uri.parse(url);
        return new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("Referer", uri.getScheme() + "://" + uri.getHost() + "/")
                .build());
    }
}
