package com.dortevo.smartyoutubetv2.common.exoplayer.iptv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource
import com.dortevo.smartyoutubetv2.common.m3u.parser.M3uParser
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Stream Watchdog Service
 * 
 * This service:
 * 1. Monitors M3U playlist for updates
 * 2. Performs heartbeat checks on active streams
 * 3. Periodically refreshes the playlist to pick up new mac-tokens
 * 4. Reports dead links
 */
class StreamWatchdog(private val context: Context) {
    
    companion object {
        private const val TAG = "StreamWatchdog"
        
        // Timing constants
        private const val DEFAULT_CHECK_INTERVAL_MS = 300_000L // 5 minutes
        private const val DEFAULT_REFRESH_THRESHOLD_MS = 3_300_000L // 55 minutes
        private const val HEARTBEAT_INTERVAL_MS = 600_000L // 10 minutes
        private const val MAX_RETRY_COUNT = 3
        
        @Volatile
        private var instance: StreamWatchdog? = null
        
        @JvmStatic
        fun getInstance(context: Context): StreamWatchdog {
            return instance ?: synchronized(this) {
                // The application context is stored so the process-wide singleton never holds an
                // Activity; the second null check stops two racing callers from each creating an
                // instance.
                instance ?: StreamWatchdog(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * Cycles run on the main thread, so playlist-refresh callbacks arrive there, while link-dead
     * callbacks arrive on heartbeat worker threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    
    // Running state
    var isRunning = false
        private set
    
    // Configuration
    var checkIntervalMs = DEFAULT_CHECK_INTERVAL_MS
    var refreshThresholdMs = DEFAULT_REFRESH_THRESHOLD_MS
    var heartbeatIntervalMs = HEARTBEAT_INTERVAL_MS
    var maxRetryCount = MAX_RETRY_COUNT
    
    // State tracking
    private var currentPlaylistUrl: String? = null
    private var lastFetchTime = 0L
    private var retryCount = 0
    private var fetchGeneration = 0
    private var cachedChannels: List<M3uSource>? = null
    private val heartbeatMap = ConcurrentHashMap<String, Long>() // URL -> last heartbeat time
    
    // Listeners
    private val listeners = mutableListOf<WatchdogListener>()
    
    // ==================== Main Loop ====================
    
    /**
     * Start the watchdog service
     * @param playlistUrl The M3U playlist URL to monitor
     */
    fun start(playlistUrl: String) {
        // The URL is replaced even when already running, so the next scheduled cycle uses the new
        // playlist.
        currentPlaylistUrl = playlistUrl
        if (isRunning) return
        
        isRunning = true
        Log.d(TAG, "Watchdog started for: $playlistUrl")
        
        runWatchdogCycle()
    }
    
    /**
     * Stop the watchdog service
     */
    fun stop() {
        isRunning = false
        fetchGeneration++
        // Passing null removes every pending cycle; heartbeat threads already started are not
        // stopped and may still notify listeners.
        handler.removeCallbacksAndMessages(null)
        Log.d(TAG, "Watchdog stopped")
    }
    
    /**
     * Restart with new playlist
     */
    fun restart(playlistUrl: String) {
        stop()
        lastFetchTime = 0
        start(playlistUrl)
    }
    
    private fun runWatchdogCycle() {
        if (!isRunning) return
        
        try {
            // Check if playlist needs refresh
            val playlistUrl = currentPlaylistUrl ?: return
            val now = System.currentTimeMillis()
            
            // lastFetchTime starts at 0, so the first cycle always refreshes. After a failure,
            // retryCount > 0 forces a retry every checkIntervalMs (5 min) instead of waiting out
            // the 55 min threshold.
            if (now - lastFetchTime >= refreshThresholdMs || retryCount > 0) {
                Log.d(TAG, "Watchdog: refreshing playlist (age=${(now - lastFetchTime) / 1000}s)")
                refreshPlaylist(playlistUrl)
            }
            
            // Check heartbeats
            checkHeartbeats()
            
        } catch (e: Exception) {
            Log.e(TAG, "Watchdog cycle error: ${e.message}")
        } finally {
            // This also runs after the early return above, so the loop keeps polling while no URL
            // is set.
            scheduleNext()
        }
    }
    
    private fun scheduleNext() {
        if (isRunning) {
            handler.postDelayed({ runWatchdogCycle() }, checkIntervalMs)
        }
    }
    
    // ==================== Playlist Refresh ====================
    
    /**
     * Refresh playlist from source
     */
    private fun refreshPlaylist(playlistUrl: String) {
        val generation = fetchGeneration
        Thread {
        val fetched = runCatching { M3uParser.fetchChannels(playlistUrl) }
        handler.post {
        // A fetch started before stop() or restart() is dropped, so an old playlist cannot land last.
        if (generation != fetchGeneration) return@post
        try {
            val channels = fetched.getOrThrow()
            lastFetchTime = System.currentTimeMillis()
            retryCount = 0
            
            Log.d(TAG, "Playlist refreshed: ${channels.size} channels")
            
            // Check for changes
            val previousChannels = cachedChannels
            cachedChannels = channels
            
            // Notify listeners of channel changes
            if (previousChannels != null) {
                channels.forEach { channel ->
                    val previous = previousChannels.find { (!it.tvgId.isNullOrEmpty() && it.tvgId == channel.tvgId) || it.name == channel.name }
                    if (previous != null) {
                        // Check if URL changed
                        if (previous.getBaseUrl() != channel.getBaseUrl() || (previous.url != channel.url && !channel.hasMacToken())) {
                            Log.d(TAG, "Channel URL changed: ${channel.name}")
                            notifyChannelUpdated(channel)
                        }
                        
                        // Check if mac-token changed
                        if (channel.hasMacToken() && previous.getBaseUrl() == channel.getBaseUrl()) {
                            if (channel.url != previous.url) {
                                Log.d(TAG, "mac-token refreshed for: ${channel.name}")
                                notifyChannelUpdated(channel)
                            }
                        }
                    }
                }
            }
            
            notifyPlaylistRefreshed(channels)
            
        } catch (e: Exception) {
            retryCount++
            Log.e(TAG, "Failed to refresh playlist (attempt $retryCount/$maxRetryCount): ${e.message}")
            
            // After 3 failures the error is reported once and the counter resets. lastFetchTime is
            // unchanged, so refreshes keep being attempted each cycle, and another error follows
            // every 3 more failures.
            if (retryCount >= maxRetryCount) {
                // Notify listeners of persistent failure
                notifyError("Failed to refresh playlist after $maxRetryCount attempts: ${e.message}")
                retryCount = 0 // Reset for next cycle
            }
        }
        }
        }.start()
    }
    
    // ==================== Heartbeat Checks ====================
    
    /**
     * Check heartbeats for active channels
     */
    private fun checkHeartbeats() {
        val channels = cachedChannels ?: return
        val now = System.currentTimeMillis()
        
        channels.forEach { channel ->
            val url = channel.url ?: return@forEach
            // An unseen URL defaults to 0, so its first heartbeat is due at once. Checks only
            // happen on cycles, so with the defaults a 10 min heartbeat lands on every second 5
            // min cycle.
            val lastHeartbeat = heartbeatMap[url] ?: 0L
            
            // Check if heartbeat is due
            if (now - lastHeartbeat >= heartbeatIntervalMs) {
                // The timestamp is written only after a response arrives, so a check still in
                // flight is not marked done.
                checkLinkHealth(channel)
            }
        }
    }
    
    /**
     * Perform heartbeat check on a single channel
     */
    private fun checkLinkHealth(channel: M3uSource) {
        val url = channel.url ?: return
        
        // Heartbeat runs on a separate thread
        Thread {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .apply {
                        // header() replaces the default User-Agent set above instead of adding a
                        // second value.
                        channel.userAgent?.let { header("User-Agent", it) }
                        channel.referrer?.let { header("Referer", it) }
                    }
                    .head() // HEAD request
                    .build()
                
                client.newCall(request).execute().use { response ->
                    val statusCode = response.code
                    // Any response, even an error status, counts as a completed heartbeat. Only a
                    // failed connection leaves the URL due again next cycle.
                    heartbeatMap[url] = System.currentTimeMillis()
                    
                    // Redirects are followed by the client, so 3xx seldom reaches here.
                    if (statusCode in 200..399) {
                        Log.d(TAG, "Heartbeat OK: ${channel.name} ($statusCode)")
                    } else {
                        Log.w(TAG, "Heartbeat FAIL: ${channel.name} ($statusCode)")
                        
                        // If 400 Bad Request or 405 Method Not Allowed, try GET instead of HEAD
                        if (statusCode == 400 || statusCode == 405) {
                            // Runs synchronously on this same worker thread.
                            checkLinkHealthGet(channel)
                        } else {
                            notifyLinkDead(channel, "HTTP $statusCode")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Heartbeat error for ${channel.name}: ${e.message}")
                
                // Try GET as fallback
                checkLinkHealthGet(channel)
            }
        }.start()
    }
    
    private fun checkLinkHealthGet(channel: M3uSource) {
        val url = channel.url ?: return
        
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .apply {
                    channel.userAgent?.let { header("User-Agent", it) }
                    channel.referrer?.let { header("Referer", it) }
                }
                .header("Range", "bytes=0-0") // Just get first byte
                .build()
            
            client.newCall(request).execute().use { response ->
                val statusCode = response.code
                heartbeatMap[url] = System.currentTimeMillis()
                
                if (statusCode in 200..399) {
                    Log.d(TAG, "Heartbeat GET OK: ${channel.name} ($statusCode)")
                } else {
                    notifyLinkDead(channel, "HTTP $statusCode")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Heartbeat GET error for ${channel.name}: ${e.message}")
            notifyLinkDead(channel, e.message ?: "Unknown error")
        }
    }
    
    // ==================== Public Methods ====================
    
    /**
     * Force immediate refresh of playlist
     */
    fun forceRefresh() {
        val playlistUrl = currentPlaylistUrl ?: return
        // On success refreshPlaylist overwrites this. On failure the 0 makes the next cycle
        // refresh again. The fetch runs on a worker thread and its result is applied on the main thread.
        lastFetchTime = 0
        refreshPlaylist(playlistUrl)
    }
    
    /**
     * Check whether the URL carries mac-token auth data
     */
    fun needsMacTokenRefresh(url: String): Boolean {
        if (!StreamDetector.hasMacTokenAuth(url)) return false
        
        val (macToken, expires) = StreamDetector.extractMacToken(url)
        
        // True when either the token or the expiry part was found.
        return macToken != null || expires != null
    }
    
    /**
     * Find channel by tvg-id or name
     */
    fun findChannel(tvgId: String?, name: String?): M3uSource? {
        return cachedChannels?.find { 
            // An empty tvg-id matches nothing; a null name matches channels whose name is also null.
            (!tvgId.isNullOrEmpty() && it.tvgId == tvgId) || it.name == name 
        }
    }
    
    /**
     * Get all cached channels
     */
    fun getCachedChannels(): List<M3uSource>? = cachedChannels?.toList()
    
    /**
     * Reset heartbeat tracking for all channels
     */
    fun resetHeartbeats() {
        heartbeatMap.clear()
    }
    
    // ==================== Listeners ====================
    
    interface WatchdogListener {
        fun onChannelUpdated(channel: M3uSource)
        fun onLinkDead(channel: M3uSource, reason: String)
        fun onPlaylistRefreshed(channels: List<M3uSource>)
        fun onError(error: String)
    }
    
    fun addListener(listener: WatchdogListener) {
        synchronized(listeners) {
            // Duplicate registrations are ignored, so each listener gets one callback per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }
    
    fun removeListener(listener: WatchdogListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }
    
    private fun notifyChannelUpdated(channel: M3uSource) {
        // The list is copied under the lock and called outside it, so a listener may add or remove
        // listeners during its callback.
        synchronized(listeners) {
            listeners.toList()
        }.forEach { it.onChannelUpdated(channel) }
    }
    
    private fun notifyLinkDead(channel: M3uSource, reason: String) {
        synchronized(listeners) {
            listeners.toList()
        }.forEach { it.onLinkDead(channel, reason) }
    }
    
    private fun notifyPlaylistRefreshed(channels: List<M3uSource>) {
        synchronized(listeners) {
            listeners.toList()
        }.forEach { it.onPlaylistRefreshed(channels) }
    }
    
    private fun notifyError(error: String) {
        synchronized(listeners) {
            listeners.toList()
        }.forEach { it.onError(error) }
    }
}
