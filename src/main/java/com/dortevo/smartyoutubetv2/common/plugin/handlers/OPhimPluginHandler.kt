/*
 * Builds request URLs for a movie-catalogue JSON API and turns its JSON responses into the app's
 * list, detail and playback models. The class makes no network request itself. A caller gets a URL
 * from getUrlList, getSearchUrl or getDetailUrl, and the body of that URL is passed to parseList,
 * parseSearchResult, parseDetail or parsePlayerUrl. Each parser catches any exception, logs it and
 * returns null, so malformed JSON never escapes as a throw. The fixed home-section, category and
 * filter lists supply slugs that come back into getUrlList. The class holds only constant fields,
 * so calls need no particular order.
 */
package com.dortevo.smartyoutubetv2.common.plugin.handlers

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dortevo.smartyoutubetv2.common.plugin.models.CategoryItem
import com.dortevo.smartyoutubetv2.common.plugin.models.Episode
import com.dortevo.smartyoutubetv2.common.plugin.models.FilterConfig
import com.dortevo.smartyoutubetv2.common.plugin.models.FilterSortItem
import com.dortevo.smartyoutubetv2.common.plugin.models.HomeSection
import com.dortevo.smartyoutubetv2.common.plugin.models.ListResult
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieDetail
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.plugin.models.PaginationInfo
import com.dortevo.smartyoutubetv2.common.plugin.models.PlayerUrlInfo
import com.dortevo.smartyoutubetv2.common.plugin.models.ServerGroup
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Stateless handler: every member is either a constant or a pure function of its arguments, so one
 * instance can serve any number of calls.
 */
class OPhimPluginHandler : PluginHandler {
    override fun getPluginId(): String = "ophim"
    override fun getPlayerType(): String = "exoplayer"
    
    /**
     * Every request URL built here starts with this prefix, and the path and query are appended to
     * it.
     */
    private val baseUrl = "https://ophim1.com/v1/api"
    private val gson = Gson()

    companion object {
        private const val TAG = "OPhimPluginHandler"
    }

    /**
     * The path is chosen by the first matching rule: a known list slug, then a four-digit slug,
     * then the year, category and country filters in that order, and otherwise the slug as a
     * "the-loai" segment. A map entry whose value is null counts as absent. Filter values are
     * inserted through string templates as their toString text.
     */
    override fun getUrlList(slug: String, page: Int, filters: Map<String, Any?>): String {
        val path = if (slug in listOf("phim-le", "phim-bo", "hoat-hinh", "tv-shows", "phim-chieu-rap", 
            "phim-moi", "phim-sap-chieu", "phim-vietsub", "phim-thuyet-minh", "phim-long-tien", 
            "phim-bo-dang-chieu", "phim-bo-hoan-thanh", "subteam")) {
            "/danh-sach/$slug"
        } else if (slug.matches(Regex("^\\d{4}$"))) {
            "/nam-phat-hanh/$slug"
        } else if (filters["year"] != null) {
            "/nam-phat-hanh/${filters["year"]}"
        } else if (filters["category"] != null) {
            // A category value holding a comma is placed under "danh-sach" rather than "the-loai".
            // For example, category "a,b" with an unlisted slug and no year gives
            // "/danh-sach/a,b", and the check below then does not repeat it as a query parameter.
            val cat = filters["category"].toString()
            if (cat.contains(",")) "/danh-sach/$cat" else "/the-loai/$cat"
        } else if (filters["country"] != null) {
            "/quoc-gia/${filters["country"]}"
        } else {
            "/the-loai/$slug"
        }

        // With no "limit" entry the page size is 24, and any supplied value is used as its
        // toString text.
        val limit = filters["limit"] ?: 24
        var url = "$baseUrl$path?page=$page&limit=$limit"
        // A filter whose value is already the last path segment is not repeated as a query parameter.
        // For example, slug "phim-bo", page 1 and year 2024 give
        // "/danh-sach/phim-bo?page=1&limit=24&year=2024", while slug "2024" gives
        // "/nam-phat-hanh/2024?page=1&limit=24".
        if (filters["category"] != null && path.substringAfterLast("/") != filters["category"].toString()) {
            url += "&category=${filters["category"]}"
        }
        // The country is compared with the last path segment in the same way as the category. With
        // slug "phim-le" and country "han-quoc", the path stays "/danh-sach/phim-le" and
        // "&country=han-quoc" is appended.
        if (filters["country"] != null && path.substringAfterLast("/") != filters["country"].toString()) {
            url += "&country=${filters["country"]}"
        }
        // The year check looks for the value anywhere in the path, not just in its last segment.
        if (filters["year"] != null && !path.contains(filters["year"].toString())) {
            url += "&year=${filters["year"]}"
        }
        // The sort value is sent as "sort_field", for example "update", "year" or "view" from
        // getFilterConfig.
        if (filters["sort"] != null) {
            url += "&sort_field=${filters["sort"]}"
        }
        return url
    }

    @Throws(UnsupportedEncodingException::class)
    override fun getSearchUrl(keyword: String, page: Int): String {
        // URLEncoder applies form encoding, so "tom and jerry" becomes "tom+and+jerry". UTF-8 is a
        // charset every Java platform must support, so the declared exception does not arise for
        // this name.
        return "$baseUrl/tim-kiem?keyword=${URLEncoder.encode(keyword, "UTF-8")}&page=$page"
    }

    override fun getDetailUrl(slug: String): String {
        // A slug given as a path keeps only its last segment, cut before ".html". For example,
        // "phim/abc-xyz.html" becomes "abc-xyz". A segment without ".html" is kept whole, and a
        // plain slug is used unchanged.
        val cleanSlug = if (slug.contains("/")) slug.substringAfterLast("/").substringBefore(".html") else slug
        return "$baseUrl/phim/$cleanSlug"
    }

    override fun parseList(response: String): ListResult? {
        return try {
            // parseList expects an object with data.items as an array and optionally
            // data.params.pagination. If either required member is missing, it returns null
            // instead of an empty list.
            val jsonElement = JsonParser().parse(response).asJsonObject
            val dataObj = jsonElement.getAsJsonObject("data") ?: return null
            val itemsArray = dataObj.getAsJsonArray("items") ?: return null
            val pagination = dataObj.getAsJsonObject("params")?.getAsJsonObject("pagination")

            val items = mutableListOf<MovieItem>()
            for (element in itemsArray) {
                val obj = element.asJsonObject
                // A missing slug or name becomes an empty string instead of skipping the item.
                val slug = obj.get("slug")?.asString ?: ""
                val name = obj.get("name")?.asString ?: ""
                val thumbUrl = getImageUrl(obj.get("thumb_url")?.asString)
                val posterUrl = getImageUrl(obj.get("poster_url")?.asString)
                // Both the backdropUrl and posterUrl fields receive the poster_url image.
                val cover = getImageUrl(obj.get("poster_url")?.asString)
                // The year is read twice: as text for display and as an Int for yearInt. A
                // non-numeric year gives 0 through getInt's fallback.
                val year = getString(obj, "year")
                val yearVal = getInt(obj, "year", 0)
                val quality = getString(obj, "quality")
                val lang = getString(obj, "lang")
                val episodeCurrent = getString(obj, "episode_current")

                items.add(MovieItem(
                    slug = slug,
                    name = name,
                    thumbnailUrl = thumbUrl,
                    backdropUrl = posterUrl,
                    posterUrl = cover,
                    year = year,
                    yearInt = yearVal,
                    quality = quality,
                    lang = lang,
                    episodeCurrent = episodeCurrent
                ))
            }

            // totalPages is the item count divided by the page size, rounded up. For example, 50
            // items at 24 per page give 50 / 24 = 2.08, which rounds up to 3. Missing fields fall
            // back to 0 items and 24 per page, which gives 0 pages.
            val paging = if (pagination != null) {
                PaginationInfo(
                    currentPage = getInt(pagination, "currentPage", 1),
                    totalPages = (getInt(pagination, "totalItems", 0).toDouble() / getInt(pagination, "totalItemsPerPage", 24)).let { Math.ceil(it).toInt() },
                    totalItems = getInt(pagination, "totalItems", 0)
                )
            } else null

            // When pagination is absent the result still carries the items, with a null
            // pagination.
            ListResult(items = items, pagination = paging)
        } catch (e: Exception) {
            // Any parse or cast failure, such as "data" being an array, ends up here, and the
            // caller gets null.
            Log.e(TAG, "Error parseList", e)
            null
        }
    }

    override fun parseDetail(response: String): MovieDetail? {
        return try {
            Log.d(TAG, "parseDetail: Response length = ${response.length}")
            val root = JsonParser().parse(response).asJsonObject
            Log.d(TAG, "parseDetail: Root keys = ${root.keySet()}")
            
            // The movie object is looked up in three places in turn: a top-level "movie", then
            // data.item, then "data" itself. If none is found, the return exits parseDetail with
            // null from inside the try.
            val movie = when {
                root.has("movie") && root.get("movie").isJsonObject -> root.getAsJsonObject("movie")
                root.has("data") && root.getAsJsonObject("data").isJsonObject && root.getAsJsonObject("data").has("item") -> 
                    root.getAsJsonObject("data").getAsJsonObject("item")
                root.has("data") && root.getAsJsonObject("data").isJsonObject -> 
                    root.getAsJsonObject("data")
                else -> {
                    Log.e(TAG, "parseDetail: Could not find movie object in response. Root keys: ${root.keySet()}")
                    // Try to log data structure
                    if (root.has("data")) {
                        Log.e(TAG, "parseDetail: data keys = ${root.getAsJsonObject("data").keySet()}")
                    }
                    return null
                }
            }
            
            Log.d(TAG, "parseDetail: Found movie object, keys = ${movie.keySet()}")
            Log.d(TAG, "parseDetail: movie.name = ${getString(movie, "name")}")
            Log.d(TAG, "parseDetail: movie.episodes = ${movie.has("episodes")}")
            
            // Get episodes - handle both formats
            val allEpisodes = when {
                // The episode array comes from the first source that has one: root "episodes",
                // then data.item.episodes, then the chosen movie object's "episodes". If none
                // exists, an empty array is used, which gives a detail with no servers instead of
                // a null result.
                root.has("episodes") && root.get("episodes").isJsonArray -> root.getAsJsonArray("episodes")
                root.has("data") && root.getAsJsonObject("data").isJsonObject && 
                    root.getAsJsonObject("data").has("item") && 
                    root.getAsJsonObject("data").getAsJsonObject("item").has("episodes") -> 
                    root.getAsJsonObject("data").getAsJsonObject("item").getAsJsonArray("episodes")
                movie.has("episodes") && movie.get("episodes").isJsonArray -> movie.getAsJsonArray("episodes")
                else -> JsonParser().parse("[]").asJsonArray
            }
            
            Log.d(TAG, "parseDetail: rawEpisodes size = ${allEpisodes.size()}")

            val servers = mutableListOf<ServerGroup>()
            
            for (serverElement in allEpisodes) {
                // Each array element is one server group, and entries that are not objects are
                // skipped rather than failing the whole parse.
                val serverObj = if (serverElement.isJsonObject) serverElement.asJsonObject else {
                    Log.d(TAG, "parseDetail: serverObj is not JsonObject")
                    continue
                }
                
                Log.d(TAG, "parseDetail: processing server: ${getString(serverObj, "server_name")}")
                
                // A server without a "server_data" array contributes nothing and is skipped.
                val serverData = serverObj.getAsJsonArray("server_data")
                if (serverData == null) {
                    Log.d(TAG, "parseDetail: server_data is null for ${getString(serverObj, "server_name")}")
                    continue
                }
                val episodes = mutableListOf<Episode>()

                for (epElement in serverData) {
                    val ep = if (epElement.isJsonObject) epElement.asJsonObject else continue
                    // The HLS link is preferred, and the embed link is used only when link_m3u8 is
                    // missing, null or empty. An episode with neither link is dropped.
                    var linkEmbed = getString(ep, "link_m3u8")
                    if (linkEmbed.isEmpty()) {
                        linkEmbed = getString(ep, "link_embed")
                    }
                    if (linkEmbed.isEmpty()) {
                        Log.d(TAG, "parseDetail: empty link for episode ${getString(ep, "name")}")
                        continue
                    }

                    // The playable link is stored as the episode id, so whatever plays an episode
                    // reads the stream address from id.
                    episodes.add(Episode(
                        name = getString(ep, "name"),
                        slug = getString(ep, "slug"),
                        id = linkEmbed
                    ))
                }

                // Only servers left with at least one playable episode are added, so a detail can
                // end up with fewer servers than the response lists.
                if (episodes.isNotEmpty()) {
                    Log.d(TAG, "parseDetail: server ${getString(serverObj, "server_name")} has ${episodes.size} episodes")
                    servers.add(ServerGroup(
                        serverName = getString(serverObj, "server_name"),
                        items = episodes
                    ))
                } else {
                    Log.d(TAG, "parseDetail: no valid episodes for ${getString(serverObj, "server_name")}")
                }
            }
            
            Log.d(TAG, "parseDetail: total servers = ${servers.size}")

            // The TMDB vote_average is used first and the IMDb one second. If neither exists, the
            // rating is 0.0.
            val rating = when {
                movie.has("tmdb") && !movie.get("tmdb").isJsonNull && movie.getAsJsonObject("tmdb").has("vote_average") -> 
                    movie.getAsJsonObject("tmdb").get("vote_average").asDouble
                movie.has("imdb") && !movie.get("imdb").isJsonNull && movie.getAsJsonObject("imdb").has("vote_average") -> 
                    movie.getAsJsonObject("imdb").get("vote_average").asDouble
                else -> 0.0
            }

            // Category and country entries are usually objects whose "name" is taken, while
            // director and actor entries are usually plain strings. Both helpers accept either
            // shape and join the names with ", ".
            val categoryNames = if (movie.has("category")) joinNames(movie.getAsJsonArray("category")) else ""
            val countryNames = if (movie.has("country")) joinNames(movie.getAsJsonArray("country")) else ""
            val directorNames = if (movie.has("director")) joinStrings(movie.getAsJsonArray("director")) else ""
            val actorNames = if (movie.has("actor")) joinStrings(movie.getAsJsonArray("actor")) else ""

            // Description HTML tags are stripped by the regex. Entities such as &amp; are left as
            // they are.
            MovieDetail(
                name = getString(movie, "name"),
                originName = getString(movie, "origin_name"),
                backdropUrl = getImageUrl(getString(movie, "thumb_url")),
                posterUrl = getImageUrl(getString(movie, "poster_url")),
                year = getInt(movie, "year", 0),
                quality = getString(movie, "quality"),
                lang = getString(movie, "lang"),
                episodeCurrent = getString(movie, "episode_current"),
                description = getString(movie, "content").replace(Regex("<[^>]*>"), ""),
                category = categoryNames,
                country = countryNames,
                casts = actorNames,
                director = directorNames,
                servers = servers,
                rating = rating
            )
        } catch (e: Exception) {
            // Any failure while building the detail, including an unexpected member type, is
            // logged here with its message, and the result is null.
            Log.e(TAG, "Error parseDetail: ${e.message}", e)
            null
        }
    }

    override fun parsePlayerUrl(response: String): PlayerUrlInfo? {
        return try {
            val root = JsonParser().parse(response).asJsonObject
            // A response with neither "movie" nor data.item gives null, even when an episode array
            // exists elsewhere.
            val movie = root.getAsJsonObject("movie") ?: (root.getAsJsonObject("data")?.getAsJsonObject("item")) ?: return null
            // This uses the same episode sources as parseDetail except the movie-level array, and
            // it has no empty-array fallback.
            val allEpisodes = root.getAsJsonArray("episodes") 
                ?: root.getAsJsonObject("data")?.getAsJsonObject("item")?.getAsJsonArray("episodes")
                ?: return null

            var url = ""
            // Only the first episode of the first server is used, with link_m3u8 preferred over
            // link_embed. For example, a first episode with only an embed link yields that embed
            // link.
            if (allEpisodes.size() > 0) {
                val firstServer = allEpisodes[0].asJsonObject
                val serverData = firstServer.getAsJsonArray("server_data")
                if (serverData != null && serverData.size() > 0) {
                    val firstEp = serverData[0].asJsonObject
                    url = getString(firstEp, "link_m3u8")
                    if (url.isEmpty()) {
                        url = getString(firstEp, "link_embed")
                    }
                }
            }

            // A blank link means there is nothing to play, so the result is null instead of a
            // PlayerUrlInfo with an empty URL.
            if (url.isBlank()) return null

            // The same link fills both streamUrl and url, and every request carries a fixed
            // User-Agent and a Referer set to the site origin.
            PlayerUrlInfo(
                streamUrl = url,
                url = url,
                headers = mapOf(
                    "User-Agent" to "Mozilla/5.0",
                    "Referer" to "https://ophim1.com"
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error parsePlayerUrl", e)
            null
        }
    }

    override fun parseSearchResult(response: String): ListResult? {
        // Search responses are parsed exactly like list responses, so they must share the
        // data.items shape.
        return parseList(response)
    }

    override fun getHomeSections(): List<HomeSection> {
        // Every section slug here is in getUrlList's list set, so each section loads from a
        // "/danh-sach/" path.
        return listOf(
            HomeSection(slug = "phim-chieu-rap", title = "Phim Chiếu Rạp", type = "Horizontal", path = "danh-sach"),
            HomeSection(slug = "phim-bo", title = "Phim Bộ", type = "Horizontal", path = "danh-sach"),
            HomeSection(slug = "phim-le", title = "Phim Lẻ", type = "Horizontal", path = "danh-sach"),
            HomeSection(slug = "hoat-hinh", title = "Hoạt Hình", type = "Horizontal", path = "danh-sach"),
            HomeSection(slug = "tv-shows", title = "TV Shows", type = "Horizontal", path = "danh-sach"),
            HomeSection(slug = "phim-moi", title = "Phim Mới Cập Nhật", type = "Grid", path = "danh-sach")
        )
    }

    override fun getPrimaryCategories(): List<CategoryItem> {
        // The first thirteen slugs match getUrlList's list set and load from "/danh-sach/". The
        // remaining genre slugs fall through to "/the-loai/<slug>". A spelling change here must be
        // matched in that set.
        return listOf(
            CategoryItem("Phim mới", "phim-moi"),
            CategoryItem("Phim bộ", "phim-bo"),
            CategoryItem("Phim lẻ", "phim-le"),
            CategoryItem("Shows", "tv-shows"),
            CategoryItem("Hoạt hình", "hoat-hinh"),
            CategoryItem("Phim chiếu rạp", "phim-chieu-rap"),
            CategoryItem("Phim vietsub", "phim-vietsub"),
            CategoryItem("Phim thuyết minh", "phim-thuyet-minh"),
            CategoryItem("Phim lồng tiếng", "phim-long-tien"),
            CategoryItem("Phim bộ đang chiếu", "phim-bo-dang-chieu"),
            CategoryItem("Phim bộ đã hoàn thành", "phim-bo-hoan-thanh"),
            CategoryItem("Phim sắp chiếu", "phim-sap-chieu"),
            CategoryItem("Subteam", "subteam"),
            CategoryItem("Hành Động", "hanh-dong"),
            CategoryItem("Tình Cảm", "tinh-cam"),
            CategoryItem("Hài Hước", "hai-huoc"),
            CategoryItem("Cổ Trang", "co-trang"),
            CategoryItem("Tâm Lý", "tam-ly"),
            CategoryItem("Hình Sự", "hinh-su"),
            CategoryItem("Chiến Tranh", "chien-tranh"),
            CategoryItem("Thể Thao", "the-thao"),
            CategoryItem("Võ Thuật", "vo-thuat"),
            CategoryItem("Viễn Tưởng", "vien-tuong"),
            CategoryItem("Phiêu Lưu", "phieu-luu"),
            CategoryItem("Khoa Học", "khoa-hoc"),
            CategoryItem("Kinh Dị", "kinh-di"),
            CategoryItem("Âm Nhạc", "am-nhac"),
            CategoryItem("Thần Thoại", "than-thoai"),
            CategoryItem("Tài Liệu", "tai-lieu"),
            CategoryItem("Gia Đình", "gia-dinh"),
            CategoryItem("Chính kịch", "chinh-kich"),
            CategoryItem("Bí ẩn", "bi-an"),
            CategoryItem("Học Đường", "hoc-duong"),
            CategoryItem("Kinh Điển", "kinh-dien"),
            CategoryItem("Phim 18+", "phim-18"),
            CategoryItem("Short Drama", "short-drama")
        )
    }

    override fun getFilterConfig(): FilterConfig? {
        // Each sort value is sent as "sort_field" when it arrives as the "sort" filter.
        val sortItems = listOf(
            FilterSortItem("Mới cập nhật", "update"),
            FilterSortItem("Năm xuất bản", "year"),
            FilterSortItem("Lượt xem", "view")
        )

        // These genre slugs are the same as the genre part of getPrimaryCategories, listed in the
        // same order.
        val categories = listOf(
            CategoryItem("Hành Động", "hanh-dong"),
            CategoryItem("Tình Cảm", "tinh-cam"),
            CategoryItem("Hài Hước", "hai-huoc"),
            CategoryItem("Cổ Trang", "co-trang"),
            CategoryItem("Tâm Lý", "tam-ly"),
            CategoryItem("Hình Sự", "hinh-su"),
            CategoryItem("Chiến Tranh", "chien-tranh"),
            CategoryItem("Thể Thao", "the-thao"),
            CategoryItem("Võ Thuật", "vo-thuat"),
            CategoryItem("Viễn Tưởng", "vien-tuong"),
            CategoryItem("Phiêu Lưu", "phieu-luu"),
            CategoryItem("Khoa Học", "khoa-hoc"),
            CategoryItem("Kinh Dị", "kinh-di"),
            CategoryItem("Âm Nhạc", "am-nhac"),
            CategoryItem("Thần Thoại", "than-thoai"),
            CategoryItem("Tài Liệu", "tai-lieu"),
            CategoryItem("Gia Đình", "gia-dinh"),
            CategoryItem("Chính kịch", "chinh-kich"),
            CategoryItem("Bí ẩn", "bi-an"),
            CategoryItem("Học Đường", "hoc-duong"),
            CategoryItem("Kinh Điển", "kinh-dien"),
            CategoryItem("Phim 18+", "phim-18"),
            CategoryItem("Short Drama", "short-drama")
        )

        val countries = listOf(
            CategoryItem("Trung Quốc", "trung-quoc"),
            CategoryItem("Hàn Quốc", "han-quoc"),
            CategoryItem("Nhật Bản", "nhat-ban"),
            CategoryItem("Thái Lan", "thai-lan"),
            CategoryItem("Âu Mỹ", "au-my"),
            CategoryItem("Đài Loan", "dai-loan"),
            CategoryItem("Hồng Kông", "hong-kong"),
            CategoryItem("Ấn Độ", "an-do"),
            CategoryItem("Anh", "anh"),
            CategoryItem("Pháp", "phap"),
            CategoryItem("Canada", "canada"),
            CategoryItem("Quốc Gia Khác", "quoc-gia-khac"),
            CategoryItem("Đức", "duc"),
            CategoryItem("Tây Ban Nha", "tay-ban-nha"),
            CategoryItem("Thổ Nhĩ Kỳ", "tho-nhi-ky"),
            CategoryItem("Hà Lan", "ha-lan"),
            CategoryItem("Indonesia", "indonesia"),
            CategoryItem("Nga", "nga"),
            CategoryItem("Mexico", "mexico"),
            CategoryItem("Ba Lan", "ba-lan"),
            CategoryItem("Úc", "uc"),
            CategoryItem("Thụy Điển", "thuy-dien"),
            CategoryItem("Malaysia", "malaysia"),
            CategoryItem("Brazil", "brazil"),
            CategoryItem("Philippines", "philippines"),
            CategoryItem("Bồ Đào Nha", "bo-dao-nha"),
            CategoryItem("Ý", "y"),
            CategoryItem("Đan Mạch", "dan-mach"),
            CategoryItem("Na Uy", "na-uy"),
            CategoryItem("Việt Nam", "viet-nam"),
            CategoryItem("Singapore", "singapore")
        )

        // Years run from newest to oldest, and each item uses the year text as both its label and
        // its value.
        val years = (2026 downTo 2000).map { CategoryItem(it.toString(), it.toString()) }

        return FilterConfig(
            sort = sortItems,
            genres = categories,
            countries = countries,
            years = years
        )
    }

    /**
     * Blank or null paths give null. Absolute URLs are kept. A path starting with "/" is placed
     * under the site origin. Anything else is treated as a file name in the image host's
     * uploads/movies folder, so "abc-thumb.jpg" becomes ".../uploads/movies/abc-thumb.jpg".
     */
    private fun getImageUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        return when {
            path.startsWith("http") -> path
            path.startsWith("/") -> "https://ophim1.com$path"
            else -> "https://img.ophim1.com/uploads/movies/$path"
        }
    }

    /**
     * A missing key, a JSON null or a value that cannot be read as a string all give "". For
     * example, an object or a multi-element array makes asString throw, and the catch returns "".
     */
    private fun getString(obj: JsonObject, key: String): String {
        return try {
            obj.get(key)?.let { if (it.isJsonNull) "" else it.asString } ?: ""
        } catch (e: Exception) { "" }
    }

    /**
     * Gson parses numeric text, so "2023" as a string still gives 2023. Text like "N/A" throws
     * NumberFormatException, and the catch returns the default.
     */
    private fun getInt(obj: JsonObject, key: String, default: Int): Int {
        return try {
            obj.get(key)?.let { if (it.isJsonNull) default else it.asInt } ?: default
        } catch (e: Exception) { default }
    }

    /**
     * Object entries give their "name" and primitive entries give their text. Empty names and
     * entries of any other kind are dropped, so no stray separators appear.
     */
    private fun joinNames(arr: JsonArray?): String {
        if (arr == null || arr.isJsonNull) return ""
        return arr.mapNotNull { 
            try {
                if (it.isJsonObject) getString(it.asJsonObject, "name").ifEmpty { null }
                else if (it.isJsonPrimitive) it.asString.ifEmpty { null }
                else null
            } catch (e: Exception) { null }
        }.joinToString(", ")
    }

    /**
     * This keeps the same entries as joinNames but checks primitives first. For example, ["A",
     * {"name":"B"}, ""] gives "A, B".
     */
    private fun joinStrings(arr: JsonArray?): String {
        if (arr == null || arr.isJsonNull) return ""
        return arr.mapNotNull {
            try {
                if (it.isJsonPrimitive) it.asString.ifEmpty { null }
                else if (it.isJsonObject) getString(it.asJsonObject, "name").ifEmpty { null }
                else null
            } catch (e: Exception) { null }
        }.joinToString(", ")
    }
}
