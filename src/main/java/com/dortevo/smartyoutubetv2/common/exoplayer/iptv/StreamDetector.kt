package com.dortevo.smartyoutubetv2.common.exoplayer.iptv

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object StreamDetector {

    private const val TAG = "StreamDetector"
    private const val TS_SYNC_BYTE: Byte = 0x47

    private val ENCRYPTED_HLS_PATTERN =
        Regex("""https?://[^/]+/play/[A-Za-z0-9_\-]{20,}/ts$""")

    private val PLAY_TOKEN_NO_TS_PATTERN =
        Regex("""https?://[^/]+/play/[A-Za-z0-9_\-]{20,}$""")

    private val GENERIC_TOKEN_TS_PATTERN =
        Regex("""https?://[^/]+/[a-z]+/[A-Za-z0-9_\-]{16,}/ts$""")

    // URL carrying mac= and/or token= query params
    private val MAC_TOKEN_PATTERN =
        Regex("""https?://[^?]+\?(?:[^&]*&)*(?:mac|token)=[^&]+(?:&(?:mac|token)=[^&]+)?""")

    // mac= or token= query param anywhere in the URL
    private val HAS_MAC_OR_TOKEN_PATTERN =
        Regex("""[?&](?:mac|token)=[^&]+""")

    private val KNOWN_EXTENSIONS = listOf(
        ".m3u8", ".m3u9", ".m3u",
        ".mpd",
        ".mp4", ".mkv", ".avi",
        ".ts",
        ".flv", ".webm",
        ".ogg", ".mp3", ".aac"
    )

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Fast detection from URL string only — no network needed.
     * Recognizes HLS and DASH signatures, and token patterns that need sniffing ("hls_or_ts").
     *
     * @return streamType string or null (null = needs network check)
     */
    fun detectFast(url: String): String? {
        // The lowercased, trimmed copy is used only for the substring checks; the regexes below
        // match the raw url, so case and surrounding whitespace still matter there.
        val cleanUrl = url.lowercase().trim()

        // Log mac/token URLs
        if (HAS_MAC_OR_TOKEN_PATTERN.containsMatchIn(url)) {
            Log.d(TAG, "mac-token URL detected: $url")
        }

        // M3U8 HLS signatures (covers .m3u8, .m3u9, .m3u, and playlist patterns)
        if (cleanUrl.contains(".m3u8") ||
            cleanUrl.contains(".m3u9") ||
            cleanUrl.contains("playlist.m3u8") ||
            cleanUrl.contains(".m3u")
        ) return "hls"

        // MPEG-DASH signatures
        if (cleanUrl.contains(".mpd") ||
            cleanUrl.contains("manifest/dash/") ||
            cleanUrl.contains("index.mpd") ||
            cleanUrl.contains("manifest.googlevideo.com")
        ) return "dash"

        // Regex-matched token streams (e.g., /play/token/ts pattern)
        if (ENCRYPTED_HLS_PATTERN.matches(url) ||
            PLAY_TOKEN_NO_TS_PATTERN.matches(url) ||
            GENERIC_TOKEN_TS_PATTERN.matches(url)
        ) {
            Log.d(TAG, "Regex match → hls_or_ts (cần sniff): $url")
            return "hls_or_ts"
        }

        // ── DPDNS domain ──────────────────────────────────────────────────────
        // Cannot determine HLS vs plain TS statically → return "hls_or_ts" to trigger sniffing.
        if (cleanUrl.contains(".dpdns.org/") &&
            (cleanUrl.endsWith("/ts") || cleanUrl.contains("/play/"))
        ) {
            Log.d(TAG, "DPDNS domain → hls_or_ts (cần sniff): $url")
            return "hls_or_ts"
        }

        // No recognised signature; callers treat null as "check over the network or let ExoPlayer
        // decide".
        return null
    }

    /**
     * Full detection: tries fast detect first, then sniffs stream content or content-type.
     * May perform network requests — do NOT call from UI thread.
     *
     * @param url           Stream URL
     * @param allowNetwork  If true, may perform network requests to sniff content
     * @return streamType string or null (let ExoPlayer auto-detect)
     */
    fun detectFull(url: String, allowNetwork: Boolean = true): String? {
        // The Drive check comes before detectFast, so a Drive URL never gets a hint, even one
        // containing ".m3u8".
        val cleanUrl = url.lowercase()

        // Google Drive — always auto-detect
        if (cleanUrl.contains("drive.google.com") ||
            cleanUrl.contains("drive.usercontent.google.com")
        ) {
            Log.d(TAG, "Google Drive URL detected, returning null for auto-detect")
            return null
        }

        // 1. Fast match — covers .m3u8, .m3u9, .mpd, hls_or_ts hints
        val fast = detectFast(url)
        // With allowNetwork false, "hls_or_ts" is returned unchanged by the next check, so callers
        // must handle that value.
        if (fast == "hls_or_ts" && allowNetwork) {
            // URL is ambiguous → sniff actual content
            val sniffed = sniffStreamContent(url)
            Log.d(TAG, "Content sniffed for ambiguous URL: $sniffed → $url")
            // A null from sniffing (network error, or a Content-Type that maps to nothing) becomes
            // "hls", never null.
            return sniffed ?: "hls" // fallback to HLS if sniff fails
        }
        if (fast != null) return fast

        // 2. Known extension → no hint
        if (hasKnownExtension(url)) return null

        // 3. No extension → sniff Content-Type via HEAD request
        if (allowNetwork) return sniffContentType(url)

        // Reached only with allowNetwork false and no fast hint or known extension.
        return null
    }

    /**
     * Checks if the URL contains a mac= or token= query parameter.
     */
    fun hasMacTokenAuth(url: String): Boolean {
        return HAS_MAC_OR_TOKEN_PATTERN.containsMatchIn(url)
    }

    /**
     * Extract MAC address and token from the URL query.
     * Returns Pair(macAddress, token); each is null if not found.
     */
    fun extractMacToken(url: String): Pair<String?, String?> {
        // Only the first occurrence of each parameter is taken, and the value is returned as it
        // appears in the URL, without decoding.
        val mac = Regex("""[?&]mac=([^&]+)""").find(url)?.groupValues?.getOrNull(1)
        val token = Regex("""[?&]token=([^&]+)""").find(url)?.groupValues?.getOrNull(1)
        return Pair(mac, token)
    }

    /**
     * Strip mac/token/expires/signature params from URL.
     */
    fun stripMacToken(url: String): String {
        // Each match removes the parameter with its leading & (a leading ? is kept for the
        // remaining params), e.g. "u?a=1&token=x" becomes "u?a=1" and "u?token=x&a=1" becomes "u?a=1".
        val stripped = url.replace(Regex("""[?&](mac|token|expires|signature)=[^&]*""")) {
            if (it.value[0] == '?') "?" else ""
        }
        return stripped.replace("?&", "?").replace("?#", "#").removeSuffix("?")
    }

    private fun hasKnownExtension(url: String): Boolean {
        // Query and fragment are cut off so the suffix test sees the path, e.g. "a/b.mp4?x=1#t"
        // becomes "a/b.mp4".
        val clean = url.lowercase().substringBefore("?").substringBefore("#")
        return KNOWN_EXTENSIONS.any { clean.endsWith(it) }
    }

    /**
     * Read first 32 bytes via Range + GET, check:
     *  - 0x47 sync byte → raw MPEG-TS
     *  - "#EXTM3U" text → M3U8
     *  - "<MPD" or "<?xml" → DASH
     * Falls back to the response Content-Type otherwise.
     */
    private fun sniffStreamContent(url: String): String? {
        return try {
            // Range limits the body to 32 bytes; a server that ignores it returns 200 with the
            // full body, but only one read is made and use closes the response.
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Range", "bytes=0-31")
                .build()

            client.newCall(request).execute().use { response ->
                val code = response.code
                // A missing header becomes "", which detectByContentType maps to null.
                val contentType = response.header("Content-Type")?.lowercase() ?: ""

                // Only read body if Range supported (206) or 200
                if (code !in 200..299 && code != 206) {
                    // Range rejected → fall back to content-type check
                    return detectByContentType(contentType)
                }

                val body = response.body?.byteStream() ?: return detectByContentType(contentType)
                val header = ByteArray(32)
                // A single read may return fewer than 32 bytes; a read error counts as no bytes.
                val read = try { body.read(header, 0, 32) } catch (_: Exception) { -1 }
                if (read <= 0) {
                    return detectByContentType(contentType)
                }

                // Only the bytes actually read are decoded, so stale zeros in the buffer never
                // reach the text checks.
                val text = String(header, 0, read, Charsets.UTF_8)
                when {
                    // The binary sync byte is tested before any text prefix, because TS data
                    // decoded as UTF-8 is meaningless.
                    header[0] == TS_SYNC_BYTE -> {
                        Log.d(TAG, "Detected raw MPEG-TS")
                        "ts"
                    }
                    text.startsWith("#EXTM3U") -> {
                        Log.d(TAG, "Detected HLS (M3U8)")
                        "hls"
                    }
                    text.startsWith("<?xml") || text.contains("<MPD") -> {
                        Log.d(TAG, "Detected DASH (MPD)")
                        "dash"
                    }
                    else -> detectByContentType(contentType)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "sniffStreamContent error: ${e.message}")
            null
        }
    }

    /**
     * HEAD request only — reads Content-Type header.
     */
    private fun sniffContentType(url: String): String? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .head()
                .build()
            client.newCall(request).execute().use { response ->
                val contentType = response.header("Content-Type")?.lowercase() ?: return null
                detectByContentType(contentType)
            }
        } catch (e: Exception) {
            Log.e(TAG, "sniffContentType error: ${e.message}")
            null
        }
    }

    /**
     * Other video types and octet-stream give null, so ExoPlayer picks the format itself;
     * "dash"/"mpd" are tested before the TS types.
     */
    private fun detectByContentType(contentType: String): String? = when {
        "mpegurl" in contentType || "x-mpegurl" in contentType -> "hls"
        "dash" in contentType || "mpd" in contentType -> "dash"
        "video/mp2t" in contentType || "video/ts" in contentType -> "ts"
        "video/" in contentType -> null
        "application/octet-stream" in contentType -> null
        else -> null
    }
}
