package com.dortevo.smartyoutubetv2.common.m3u.parser

import android.net.Uri
import android.util.Log
import com.dortevo.sharedutils.okhttp.OkHttpManager
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager
import com.dortevo.smartyoutubetv2.common.m3u.PlaylistAuth
import com.dortevo.smartyoutubetv2.common.m3u.PlaylistDecryptor
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Parses M3U playlists into a list of channels.
 */
class M3uParser {
    private val channels = mutableListOf<M3uSource>()
    private var parsed = false
    private var playlistTitle: String? = null

    /**
     * Errors are logged, not thrown. On failure the channel list stays empty or keeps its last
     * contents.
     */
    fun parseUrl(url: String, headers: Map<String, String>? = null) {
        val cleanUrl = url.trim()
        
        // Handle local files
        if (cleanUrl.startsWith("/") || cleanUrl.startsWith("file://")) {
            var path = cleanUrl
            if (path.startsWith("file://")) {
                path = Uri.parse(path).path ?: path.substring(7)
            }
            
            try {
                FileInputStream(path).use { parse(it) }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read local m3u file: $path — ${e.message}")
            }
            return
        }

        // Handle web URLs
        val protocol = if (cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://")) "" else "https://"
        var finalUrl = if (protocol.isEmpty()) cleanUrl else "$protocol$cleanUrl"
        
        if (!fetchAndParse(finalUrl, headers)) {
            // Try HTTP as fallback if HTTPS failed and it wasn't explicitly HTTPS
            if (protocol == "https://") {
                Log.d(TAG, "HTTPS failed, trying HTTP...")
                fetchAndParse("http://$cleanUrl", headers)
            }
        }
    }

    private fun fetchAndParse(url: String, headers: Map<String, String>?): Boolean {
        Log.d(TAG, "Fetching M3U: $url")
        // Each user agent gets a fresh request. The first one whose response passes a content
        // check wins. A successful response with unrecognised content falls through to the next
        // agent.
        for (ua in USER_AGENTS) {
            try {
                val requestBuilder = Request.Builder()
                    .url(url)
                    .header("User-Agent", ua)
                    .header("Accept", "text/plain,application/octet-stream,*/*")
                    .header("Cache-Control", "no-cache")

                if (PlaylistAuth.isProtectedUrl(url)) {
                    for ((key, value) in PlaylistAuth.buildHeaders()) {
                        requestBuilder.header(key, value)
                    }
                }

                // Add caller-provided headers
                headers?.forEach { (k, v) -> requestBuilder.header(k, v) }

                val request = requestBuilder.build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val rawContent = response.body?.string()
                    if (rawContent != null) {
                        // Decryption runs before the marker check, so encrypted playlists are
                        // matched on their decrypted text.
                        val content = PlaylistDecryptor.decryptIfNeeded(rawContent)
                        
                        // Either marker is enough, so a file with #EXTINF entries but no #EXTM3U
                        // header is still accepted. In that case isParsed() stays false.
                        if (content.contains("#EXTM3U", ignoreCase = true) ||
                            content.contains("#EXTINF", ignoreCase = true)) {
                            Log.d(TAG, "Valid M3U content detected")
                            parseContent(content)
                            response.close()
                            return true
                        }

                        // Looser check: just a list of links
                        if (content.length > 500 && content.trim().startsWith("http")) {
                            Log.d(TAG, "Raw link list detected")
                            parseContent(content)
                            content.lines().map { it.trim() }.filter { it.startsWith("http") }.forEach { link ->
                                channels.add(M3uSource().apply { this.url = link })
                            }
                            response.close()
                            return true
                        }
                    }
                } else if (response.code in 301..308) {
                    // Handle redirects if somehow not followed
                    val location = response.header("Location")
                    response.close()
                    if (location != null && location != url) {
                        // The redirect target's result is returned directly, so the remaining user
                        // agents are not tried for this URL.
                        return fetchAndParse(location, headers) // Recursive call for new location
                    }
                }
                // Failed and unrecognised responses are closed here before the next agent is
                // tried.
                response.close()
            } catch (e: Exception) {
                Log.e(TAG, "Error with User-Agent [$ua]: ${e.message}")
            }
        }
        return false
    }

    @Throws(IOException::class)
    fun parse(inputStream: InputStream) {
        channels.clear()
        parsed = false
        val content = BufferedReader(InputStreamReader(inputStream, "UTF-8")).readText()
        parseContent(PlaylistDecryptor.decryptIfNeeded(content))
    }

    /**
     * Patterns for parsing #EXTINF lines.
     *
     * Standard format: `#EXTINF:duration [attributes],name`
     * Additional variants:
     * - `duration,name` (no attributes, no space before comma)
     * - `duration , name` (spaces around comma)
     */
    private val EXTINF_PATTERN = Regex(
        """#EXTINF:\s*-?\d*(?:\s+((?:[^"]|"[^"]*")*?|.*?))?,(.*)"""
    )
    private val ATTR_PATTERN = Regex("""([\w-]+)\s*=\s*"([^"]*)"""")
    /** Single-quoted attribute values: key='value' */
    private val ATTR_SINGLE_QUOTE_PATTERN = Regex("""([\w-]+)\s*=\s*'([^']*)'""")
    /** Unquoted attribute values: key=value */
    private val ATTR_UNQUOTED_PATTERN = Regex("""([\w-]+)\s*=\s*([^\s",]+)""")
    
    /** Kodi-style metadata: #KODIPROP:inputstream.adaptive.manifest_type=dash */
    private val KODIPROP_PATTERN = Regex("""#KODIPROP:\s*(.+?)\s*=\s*(.+)""", RegexOption.IGNORE_CASE)
    /** Standard property pattern: #key=value */
    private val PROPERTY_PATTERN = Regex("""#([\w-]+)\s*=\s*(.+)""")
    /** VLC-style options: #EXTVLCOPT:http-referrer=URL */
    private val VLC_OPT_PATTERN = Regex("""#EXTVLCOPT:\s*([\w-]+)\s*=\s*(.+)""", RegexOption.IGNORE_CASE)
    /** Extract EPG/XMLTV URL from #EXTM3U header: url-tvg="http://..." or x-tvg-url="..." */
    private val EXTM3U_TVG_PATTERN = Regex("""(?:url-tvg|x-tvg-url)\s*=\s*["']?([^"'\s,]+)["']?""", RegexOption.IGNORE_CASE)

    private fun parseContent(content: String) {
        channels.clear()
        parsed = false
        // Strip BOM, Zero Width Spaces, Zero Width Non-Joiners, etc.
        val normalized = content
            .replace("\uFEFF", "")
            .replace("\uFFFE", "")
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
            .replace("\u00A0", " ") // Non-breaking space to normal space
            
        // \r\n is tried first so a CRLF pair counts as one line break.
        val lines = normalized.split(Regex("\\r\\n|\\r|\\n"))
        var currentChannel: M3uSource? = null
        var pendingProperties = mutableMapOf<String, String>()

        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue

            // Handle Custom IPTV Playlist Names
            if (trimmed.startsWith("#PLAYLIST:")) {
                playlistTitle = trimmed.substringAfter("#PLAYLIST:").trim()
                continue
            }

            when {
                trimmed.startsWith("#EXTM3U") -> {
                    parsed = true
                    // Extract EPG/XMLTV URL from header: url-tvg="http://..." or x-tvg-url="..."
                    EXTM3U_TVG_PATTERN.find(trimmed)?.groupValues?.get(1)?.trim()?.let { epgUrl ->
                        if (epgUrl.isNotEmpty()) {
                            // This is shared by every parser instance. The most recent header that
                            // carries a URL wins, and a playlist without one leaves the previous
                            // value in place.
                            lastExtractedEpgUrl = epgUrl
                            Log.d(TAG, "Detected EPG URL from M3U header: $epgUrl")
                            // Pass to EpgManager immediately
                            try {
                                // Throwable is caught so EPG setup can never abort the parse.
                                EpgManager.getInstance().setM3uEpgUrl(epgUrl)
                            } catch (e: Throwable) {
                                Log.w(TAG, "Failed to pass detected EPG to EpgManager: ${e.message}")
                            }
                        }
                    }
                }
                
                // Capture VLC options for next relevant entry (overriding defaults)
                trimmed.matches(VLC_OPT_PATTERN) -> {
                    val match = VLC_OPT_PATTERN.find(trimmed)!!
                    // Keys are lowercased, and a repeated key keeps its last value. Pending
                    // properties are not tied to an #EXTINF: they wait for the next accepted URL
                    // line, even across several #EXTINF lines.
                    pendingProperties[match.groupValues[1].lowercase()] = match.groupValues[2]
                }

                // Capture KODIPROP tags
                trimmed.matches(KODIPROP_PATTERN) -> {
                    val match = KODIPROP_PATTERN.find(trimmed)!!
                    pendingProperties[match.groupValues[1].lowercase()] = match.groupValues[2]
                }

                // Standard Kodi-style properties
                trimmed.matches(PROPERTY_PATTERN) && !trimmed.startsWith("#EXTINF") -> {
                    val match = PROPERTY_PATTERN.find(trimmed)!!
                    pendingProperties[match.groupValues[1].lowercase()] = match.groupValues[2]
                }

                trimmed.startsWith("#EXTINF") -> {
                    // Save previous channel if exists and has a URL
                    currentChannel?.let {
                        // An entry that got no accepted URL line before the next #EXTINF is
                        // dropped here unless its url is already set.
                        if (it.url != null) channels.add(it)
                    }

                    val channel = M3uSource()
                    currentChannel = channel
                    
                    // Match #EXTINF sections: #EXTINF:duration [attributes] , name
                    // Handles various formats:
                    // #EXTINF:-1 tvg-id="..." tvg-name="...",name
                    // #EXTINF:-1,name (no attributes)
                    // #EXTINF:-1 ,name  (space before comma)
                    // #EXTINF:-1 tvg-id="..." , name (space around comma)
                    val infoMatch = EXTINF_PATTERN.find(trimmed)
                    if (infoMatch != null) {
                        // The name starts after the first comma outside double quotes, or after
                        // the first comma when the quotes are unbalanced. For example,
                        // "#EXTINF:-1 tvg-id="a",News" gives attrs "tvg-id="a"" and name "News".
                        // Without attributes the group is empty. If the regex fails (no comma),
                        // the channel keeps its default name.
                        val attrs = infoMatch.groupValues[1]
                        channel.name = infoMatch.groupValues[2].trim()
                        
                        if (attrs.isNotBlank()) {
                            parseAttributes(attrs, channel)
                        }
                    }
                }

                // Only lines starting with http or / become URLs. Any other non-# line is ignored
                // and the entry keeps waiting.
                !trimmed.startsWith("#") -> {
                    currentChannel?.let {
                        // Clean URL: remove all control characters, zero-width characters, and whitespace
                        val cleanUrl = trimmed
                            .replace(Regex("[\\s\\p{Cc}\\p{Cf}]"), "") // Remove whitespace and invisible format characters
                            .trim()
                         
                        if (cleanUrl.startsWith("http") || cleanUrl.startsWith("/")) {
                            it.url = cleanUrl
                            
                            // Apply pending properties from VLC or Kodi tags
                            applyPendingProperties(it, pendingProperties)
                            // Clearing here keeps one channel's tags from leaking into the next.
                            pendingProperties.clear() // Clear after use

                            channels.add(it)
                            currentChannel = null
                        }
                    }
                }
            }
        }

        // Add last channel if complete
        currentChannel?.let {
            if (it.url != null) {
                // The trailing entry also receives any properties still pending.
                applyPendingProperties(it, pendingProperties)
                channels.add(it)
            }
        }

        // Only channels with a catchup-source are counted as catchup. A catchup-type alone is not
        // enough.
        val catchupCount = channels.count { it.catchupSource != null }
        Log.d(TAG, "Parsed ${channels.size} channels ($catchupCount with catchup)")
    }

    /**
     * Parses channel attributes from the attribute string of an #EXTINF line.
     * Handles double-quoted, single-quoted, and unquoted attribute values.
     */
    private fun parseAttributes(attrs: String, channel: M3uSource) {
        // Double-quoted attributes (standard): key="value"
        for (m in ATTR_PATTERN.findAll(attrs)) {
            // Precedence is double-quoted, then single-quoted, then unquoted. Later patterns only
            // fill keys that isAttributeSet reports as unset.
            setAttribute(channel, m.groupValues[1], m.groupValues[2])
        }

        // Single-quoted attributes: key='value'
        for (m in ATTR_SINGLE_QUOTE_PATTERN.findAll(attrs)) {
            if (!isAttributeSet(channel, m.groupValues[1])) {
                setAttribute(channel, m.groupValues[1], m.groupValues[2])
            }
        }

        // Unquoted attributes: key=value (fallback for malformed playlists)
        // Only set if not already set by quoted patterns
        for (m in ATTR_UNQUOTED_PATTERN.findAll(attrs)) {
            val key = m.groupValues[1]
            val value = m.groupValues[2]
            // tvg-* and group-title are never taken from unquoted values
            if (!isAttributeSet(channel, key) && !key.startsWith("tvg-") && key != "group-title") {
                setAttribute(channel, key, value)
            }
        }
    }

    /**
     * Sets a specific channel attribute based on key-value pair.
     */
    private fun setAttribute(channel: M3uSource, key: String, value: String) {
        // Keys are compared case-insensitively.
        when (key.lowercase()) {
            "tvg-id"      -> channel.tvgId = value
            "tvg-name"    -> channel.tvgName = value
            "tvg-logo"    -> { channel.tvgLogo = value; if (channel.logoUrl == null) channel.logoUrl = value }
            "logo"        -> if (channel.logoUrl == null) channel.logoUrl = value
            "group-title" -> channel.groupTitle = value
            "tvg-number"  -> channel.tvgNumber = value
            "catchup-source" -> {
                channel.catchupSource = value
                Log.d(TAG, "Parsed catchup-source: $value for channel ${channel.name}")
            }
            "catchup-type" -> {
                channel.catchupType = value
                Log.d(TAG, "Parsed catchup-type: $value for channel ${channel.name}")
            }
            "catchup-days" -> {
                channel.catchupDays = value
                Log.d(TAG, "Parsed catchup-days: $value for channel ${channel.name}")
            }
            "mac_token", "mactoken", "mac-token" -> channel.macToken = value
            "license_key",
            "inputstream.adaptive.license_key" -> channel.drmLicenseKey = value
            "license_type",
            "inputstream.adaptive.license_type" -> channel.drmLicenseType = value
            "drm_uuid",
            "inputstream.adaptive.license_flags" -> channel.drmUuid = value
            "manifest_type",
            "inputstream.adaptive.manifest_type" -> channel.manifestType = value
            "origin" -> channel.origin = value
            "referrer", "referer" -> channel.referrer = value
            "user-agent", "useragent" -> channel.userAgent = value
        }
    }

    /**
     * Checks if a specific attribute has already been set on the channel.
     * Used to prevent overwriting attributes when applying multiple regex patterns.
     */
    private fun isAttributeSet(channel: M3uSource, key: String): Boolean {
        // Keys not listed return false, so catchup, DRM and token keys can be overwritten by a
        // later pattern.
        return when (key.lowercase()) {
            "tvg-id" -> channel.tvgId != null
            "tvg-name" -> channel.tvgName != null
            "tvg-logo" -> channel.tvgLogo != null
            "tvg-number" -> channel.tvgNumber != null
            "group-title" -> channel.groupTitle != null
            "user-agent", "useragent" -> channel.userAgent != null
            "origin" -> channel.origin != null
            "referrer", "referer" -> channel.referrer != null
            else -> false
        }
    }

    /**
     * Keys arrive already lowercased. Referrer, user agent and origin only fill gaps, so #EXTINF
     * attributes win over VLC/Kodi tags. DRM, manifest, token and catchup keys overwrite attribute
     * values.
     */
    private fun applyPendingProperties(channel: M3uSource, properties: Map<String, String>) {
        for ((k, v) in properties) {
            when (k) {
                // Referrer
                "referrer", "referer", "http_referer", "http-referer", "http_referrer", "http-referrer" ->
                    if (channel.referrer == null) channel.referrer = v
                // User-Agent
                "useragent", "user-agent", "http_user_agent", "http-useragent", "http_ua", "http-user-agent" ->
                    if (channel.userAgent == null) channel.userAgent = v
                // DRM
                "inputstream.adaptive.license_key", "license_key" -> channel.drmLicenseKey = v
                "inputstream.adaptive.license_type", "license_type" -> channel.drmLicenseType = v
                "inputstream.adaptive.license_flags", "drm_uuid" -> channel.drmUuid = v
                "inputstream.adaptive.manifest_type", "manifest_type" -> channel.manifestType = v
                "mac_token", "mactoken", "mac-token" -> channel.macToken = v
                // Catchup/EPG
                "catchup-source" -> {
                    channel.catchupSource = v
                    Log.d(TAG, "applyPendingProperties: catchup-source=$v for ${channel.name}")
                }
                "catchup-type" -> {
                    channel.catchupType = v
                    Log.d(TAG, "applyPendingProperties: catchup-type=$v for ${channel.name}")
                }
                "catchup-days" -> {
                    channel.catchupDays = v
                    Log.d(TAG, "applyPendingProperties: catchup-days=$v for ${channel.name}")
                }
                // Origin
                "origin", "http-origin", "http_origin" ->
                    if (channel.origin == null) channel.origin = v
            }
        }
    }

    /**
     * toList returns a copy, so later parses don't change a list already handed out.
     */
    fun getChannels(): List<M3uSource> = channels.toList()

    fun getPlaylistTitle(): String? = playlistTitle

    /**
     * This is true only if an #EXTM3U line was seen in the last parsed content.
     */
    fun isParsed(): Boolean = parsed

    companion object {
        private const val TAG = "M3uParser"

        /** Stores the last-detected EPG/XMLTV URL from the most recently parsed M3U header. */
        @JvmStatic
        @Volatile var lastExtractedEpgUrl: String? = null

        private val USER_AGENTS = arrayOf(
            // First try typical desktop and mobile browsers
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Android 13; Mobile; rv:109.0) Gecko/119.0 Firefox/119.0",
            // Then try the generic Android agent
            "Dalvik/2.1.0 (Linux; U; Android 13; Pixel 7 Build/TQ3A.230705.001)"
        )

        /**
         * The client is built once and shared by all parsers. It derives from the app-wide client
         * with 15 s connect and 30 s read timeouts.
         */
        private val client: OkHttpClient by lazy {
            OkHttpManager.instance().client.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /**
         * Each call uses a new parser, so the only state shared between calls is
         * lastExtractedEpgUrl.
         */
        @JvmStatic
        fun fetchChannels(url: String): List<M3uSource> {
            val parser = M3uParser()
            parser.parseUrl(url)
            return parser.getChannels()
        }

        @JvmStatic
        fun fetchChannels(url: String, headers: Map<String, String>?): List<M3uSource> {
            val parser = M3uParser()
            parser.parseUrl(url, headers)
            return parser.getChannels()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun fetchChannels(inputStream: InputStream): List<M3uSource> {
            val parser = M3uParser()
            parser.parse(inputStream)
            return parser.getChannels()
        }
    }
}
