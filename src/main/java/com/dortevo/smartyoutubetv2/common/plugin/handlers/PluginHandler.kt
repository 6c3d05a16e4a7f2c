/*
 * Declares what a content source must provide for browsing and playback. Its methods fall into
 * three groups: fixed descriptors (plugin id, player type, home sections, primary categories,
 * filter config), URL builders that turn a slug, page, filter map or keyword into a string, and
 * parsers that turn a response string into a model or null.
 */
package com.dortevo.smartyoutubetv2.common.plugin.handlers

import com.dortevo.smartyoutubetv2.common.plugin.models.CategoryItem
import com.dortevo.smartyoutubetv2.common.plugin.models.FilterConfig
import com.dortevo.smartyoutubetv2.common.plugin.models.HomeSection
import com.dortevo.smartyoutubetv2.common.plugin.models.ListResult
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieDetail
import com.dortevo.smartyoutubetv2.common.plugin.models.PlayerUrlInfo
import java.io.UnsupportedEncodingException

interface PluginHandler {
    fun getPluginId(): String
    fun getPlayerType(): String
    fun getHomeSections(): List<HomeSection>
    fun getPrimaryCategories(): List<CategoryItem>
    fun getFilterConfig(): FilterConfig?
    fun getUrlList(slug: String, page: Int, filters: Map<String, Any?>): String
    fun parseList(response: String): ListResult?
    fun getDetailUrl(slug: String): String
    fun parseDetail(response: String): MovieDetail?
    @Throws(UnsupportedEncodingException::class)
    fun getSearchUrl(keyword: String, page: Int): String
    fun parseSearchResult(response: String): ListResult?
    fun parsePlayerUrl(response: String): PlayerUrlInfo?
}
