package com.dortevo.smartyoutubetv2.common.m3u.resolver;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Turns an embed or player page into the direct stream it plays: the page is fetched with the
 * caller's headers and the first .m3u8 (else .mp4) URL written in it is taken.
 */
public class EmbedUrlResolver {
    private static final String TAG = "EmbedUrlResolver";
    private static final Pattern EMBED_PATTERN =
            Pattern.compile("/(embed|player|share)[/.?]|[?&]embed=|://(embed|player)\\.", Pattern.CASE_INSENSITIVE);
    private static final Pattern M3U8_PATTERN =
            Pattern.compile("https?:(?:\\\\?/){2}[^\"'\\s<>]+?\\.m3u8[^\"'\\s<>]*");
    private static final Pattern MP4_PATTERN =
            Pattern.compile("https?:(?:\\\\?/){2}[^\"'\\s<>]+?\\.mp4[^\"'\\s<>]*");

    /** A page to resolve rather than a stream: an embed, player or share path. */
    public static boolean isEmbedUrl(String url) {
        if (url == null) return false;
        String path = url.toLowerCase().split("\\?")[0];
        if (path.endsWith(".m3u8") || path.endsWith(".mpd") || path.endsWith(".mp4") || path.endsWith(".ts")) {
            return false;
        }
        return EMBED_PATTERN.matcher(url).find();
    }

    /** The stream found in the page at url, or url itself when none is found. */
    public static String resolve(String url, String userAgent, String referer, String origin,
                                 Map<String, String> extraHeaders) {
        String found = findStream(url, userAgent, referer, origin, extraHeaders);
        return found != null ? found : url;
    }

    /** The stream of a streamxx embed page, or null. */
    public static String resolveStreamxx(String url, String referer) {
        return findStream(url, null, referer, null, null);
    }

    /**
     * The stream of an opstream share page: the link_m3u8 that the detail JSON gives beside this
     * link_embed, else the one found in the page; null when neither has one.
     */
    public static String resolveOpstream(String url, String rawDetailJson) {
        if (rawDetailJson != null) {
            String json = rawDetailJson.replace("\\/", "/");
            Matcher m = Pattern.compile("\\{[^{}]*\"link_embed\"\\s*:\\s*\"" + Pattern.quote(url) + "\"[^{}]*\\}").matcher(json);
            if (m.find()) {
                Matcher link = Pattern.compile("\"link_m3u8\"\\s*:\\s*\"([^\"]+)\"").matcher(m.group());
                if (link.find()) return link.group(1);
            }
        }
        return findStream(url, null, null, null, null);
    }

    /** The stream of a vicdn player page, or null. */
    public static String resolveVicdn(String url) {
        return findStream(url, null, "https://vicdn.cc/", "https://vicdn.cc", null);
    }

    private static String findStream(String url, String userAgent, String referer, String origin,
                                     Map<String, String> extraHeaders) {
        if (url == null || !url.startsWith("http")) return null;
        Request.Builder builder = new Request.Builder().url(url);
        if (userAgent != null) builder.header("User-Agent", userAgent);
        if (referer != null) builder.header("Referer", referer);
        if (origin != null) builder.header("Origin", origin);
        if (extraHeaders != null) {
            for (Map.Entry<String, String> e : extraHeaders.entrySet()) builder.header(e.getKey(), e.getValue());
        }
        try (Response response = OkHttpManager.instance().getClient().newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            String page = response.body().string();
            if (page.trim().startsWith("#EXTM3U")) return null; // already a playlist, nothing to resolve
            Matcher m = M3U8_PATTERN.matcher(page);
            if (!m.find()) {
                m = MP4_PATTERN.matcher(page);
                if (!m.find()) return null;
            }
            return m.group().replace("\\/", "/");
        } catch (Exception e) {
            Log.w(TAG, "Embed page not resolved: " + url + " (" + e.getMessage() + ")");
            return null;
        }
    }
}
