/*
 * Runs a console check that passes a fixed HLS playlist URL and a browser user agent, with no
 * headers, to EmbedUrlResolver.resolve and prints what it returns.
 */
package com.dortevo.smartyoutubetv2.common.m3u.resolver;

public class TestResolver {
    public static void main(String[] args) {
        // Test with a typical HLS URL
        String url = "https://vips-livecdn.fptplay.net/live/media/v3abr/live247-hls-avc/v3abr-avc1_5600000=10000-mp4a_140800_vie=20000.m3u8";
        String ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";
        String headers = null;

        String result = EmbedUrlResolver.resolve(url, ua, headers, null, null);
        // String concatenation prints a null result as "Resolved: null".
        System.out.println("Resolved: " + result);
    }
}
