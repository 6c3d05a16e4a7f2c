/*
 * Gives the TV UI one entry point to the shared EPG manager in the common module, fetched through
 * getInstance on every access rather than held in a field. Source management, fetching, listener
 * and cache calls pass straight through with the same arguments, and the bridge properties read
 * the shared state live each time. Program lookups go the other way: the common program objects
 * are converted into this package's EpgProgram so UI code works with a single type.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.content.Context

import java.text.SimpleDateFormat

object EpgManager {

    private val common get() = com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager.getInstance()
    
    // Bridge properties
    val sources: List<com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgSource> get() = common.sources
    val currentSource: com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgSource? get() = common.currentSource
    val activeIndex: Int get() = common.activeIndex
    val displayFormat: SimpleDateFormat get() = common.epgTimeFormat

    fun init(context: Context) = common.init(context)
    fun addSource(context: Context, name: String, url: String) = common.addSource(context, name, url)
    fun updateSource(context: Context, index: Int, name: String, url: String) = common.updateSource(context, index, name, url)
    fun deleteSource(context: Context, index: Int) = common.deleteSource(context, index)
    fun switchSource(context: Context, index: Int, onComplete: com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager.EpgCallback? = null) = common.switchSource(context, index, onComplete)
    fun refreshEpg(onComplete: com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager.EpgCallback? = null) = common.refreshEpg(onComplete)
    
    fun getCurrentEpgUrl(): String? = common.getCurrentEpgUrl()
    fun registerListener(listener: () -> Unit) = common.registerListener(listener)
    fun unregisterListener(listener: () -> Unit) = common.unregisterListener(listener)
    fun fetchEpg(callback: () -> Unit) = common.fetchEpg(callback)
    fun fetchEpgFromUrl(url: String, callback: () -> Unit, force: Boolean = false) = common.fetchEpgFromUrl(url, callback, force)
    fun clearCache() = common.clearCache()

    /**
     * Wrapper methods to bridge between Common EpgProgram and TV UI EpgProgram
     */
    fun getCurrentProgram(tvgId: String?, channelTitle: String? = null): EpgProgram? {
        // A null result stays null; otherwise the single program is converted.
        val p = common.getCurrentProgram(tvgId, channelTitle)
        return if (p != null) toTvProgram(p) else null
    }

    fun getPrograms(tvgId: String?, channelTitle: String? = null): List<EpgProgram> {
        // Keeps the common list's order, converting each entry; an empty list stays empty.
        return common.getPrograms(tvgId, channelTitle).map { toTvProgram(it) }
    }
    
    fun getNextProgram(tvgId: String?, channelTitle: String? = null): EpgProgram? {
        val p = common.getNextProgram(tvgId, channelTitle)
        return if (p != null) toTvProgram(p) else null
    }

    /**
     * Copies the five fields one to one, so isCurrent and getProgress on the result use the same
     * start and stop times as the source object.
     */
    private fun toTvProgram(p: com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgData.EpgProgram): EpgProgram {
        return EpgProgram(
            title = p.title,
            startTime = p.startTime,
            stopTime = p.stopTime,
            description = p.description,
            channelId = p.channelId
        )
    }
}
