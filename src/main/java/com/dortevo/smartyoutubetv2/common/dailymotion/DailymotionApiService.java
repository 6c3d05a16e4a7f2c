/*
 * Wraps the Dailymotion public REST API and the site's web pages in one shared client that turns
 * their replies into DailymotionModels objects. Each public video method builds a query URL with a
 * fixed field list, fetches and parses JSON into loose maps, and maps each "list" entry through
 * parseVideo. It then makes a second round of batched user lookups to fill in owner names and
 * avatars. Playlist search first scrapes playlist ids from the site's search page, then resolves
 * them through the API. A static avatar cache is filled by parsing and lookups and read while
 * resolving owners. Every public method logs and returns an empty list or null instead of
 * throwing.
 */
package com.dortevo.smartyoutubetv2.common.dailymotion;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DailymotionApiService {
    /**
     * Tag used for every Logcat message written by this class.
     */
    private static final String TAG = "DailymotionApiService";
    /**
     * Single shared instance, created lazily by instance() on its first call.
     */
    private static DailymotionApiService sInstance;
    /**
     * Avatar URLs keyed by the id the users endpoint returns or by the owner username found in a
     * video's owner object. fetchUserNames and parseVideo write to it; resolveOwnerNames reads it
     * to fill missing avatars. It is static, so entries outlive any one call, and this class never
     * removes them.
     */
    private static final Map<String, String> sUserAvatarCache = new ConcurrentHashMap<>();

    /**
     * Root of the JSON REST API used by every list, user and playlist query.
     */
    private static final String API_URL = "https://api.dailymotion.com";
    /**
     * Root of the public website, used only to scrape playlist ids from search result pages.
     */
    private static final String BASE_URL = "https://www.dailymotion.com";

    /**
     * One OkHttp client shared by every request, so connections and its pool are reused across
     * calls.
     */
    private final OkHttpClient mClient;
    private final Gson mGson;

    private DailymotionApiService() {
        // Connect and write each wait up to 15 seconds and a read up to 30, so a stalled server
        // fails the call rather than blocking the calling thread indefinitely.
        mClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        // Gson is used only to turn bodies into Map<String, Object> trees, never into typed
        // classes.
        mGson = new Gson();
    }

    public static DailymotionApiService instance() {
        // There is no locking, so the instance is created on the first call and every later call
        // returns that same object.
        if (sInstance == null) {
            sInstance = new DailymotionApiService();
        }
        return sInstance;
    }

    /**
     * Returns one page of videos matching free text, ranked by relevance, with owner names already
     * resolved. On any error it logs and returns an empty list, so callers cannot tell a failure
     * from a search with no hits.
     */
    public List<DailymotionModels.Video> searchVideos(String query, int page, int limit) {
        try {
            // The comma-joined field list is appended unencoded; commas and these plain names need
            // no escaping in a query string.
            String fields = String.join(",", "id", "title", "thumbnail_url", "thumbnail_360_url", "owner", "created_time", "duration", "views_total", "description", "channel", "url");
            // The query is form-encoded, so "cats & dogs" becomes "cats+%26+dogs" and cannot break
            // the URL's parameters.
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            String url = API_URL + "/videos?search=" + encodedQuery +
                    "&fields=" + fields +
                    "&page=" + page +
                    "&limit=" + limit +
                    "&sort=relevance";

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .build();

            // try-with-resources closes the response, and with it the connection, on every path
            // including early returns.
            try (Response response = mClient.newCall(request).execute()) {
                // The HTTP status is not checked here; an error body without a "list" key falls
                // through to the empty result below.
                String jsonStr = response.body() != null ? response.body().string() : null;
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return new ArrayList<>();
                }

                // The TypeToken gives Gson the generic Map type, so nested objects come back as
                // maps and arrays as lists.
                java.lang.reflect.Type type = new TypeToken<Map<String, Object>>() {}.getType();
                Map<String, Object> data = mGson.fromJson(jsonStr, type);

                // If the body is the JSON literal null, data is null and this line throws; the
                // outer catch turns that into an empty list.
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("list");

                if (list == null) {
                    return new ArrayList<>();
                }

                List<DailymotionModels.Video> videos = new ArrayList<>();
                for (Map<String, Object> item : list) {
                    videos.add(parseVideo(item));
                }
                // Costs at least one more request, one per 20 owners, before the list is returned.
                resolveOwnerNames(videos);
                return videos;
            }
        } catch (Exception e) {
            Log.e(TAG, "searchVideos error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Same flow as searchVideos, without a search term and sorted by trending, so this page lists
     * the API's trending videos.
     */
    public List<DailymotionModels.Video> getTrendingVideos(int page, int limit) {
        try {
            String fields = String.join(",", "id", "title", "thumbnail_url", "thumbnail_360_url", "owner", "created_time", "duration", "views_total", "description", "channel", "url");
            String url = API_URL + "/videos?fields=" + fields +
                    "&page=" + page +
                    "&limit=" + limit +
                    "&sort=trending";

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .build();

            try (Response response = mClient.newCall(request).execute()) {
                String jsonStr = response.body() != null ? response.body().string() : null;
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return new ArrayList<>();
                }

                java.lang.reflect.Type type = new TypeToken<Map<String, Object>>() {}.getType();
                Map<String, Object> data = mGson.fromJson(jsonStr, type);

                @SuppressWarnings("unchecked")
                List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("list");

                if (list == null) {
                    return new ArrayList<>();
                }

                List<DailymotionModels.Video> videos = new ArrayList<>();
                for (Map<String, Object> item : list) {
                    videos.add(parseVideo(item));
                }
                resolveOwnerNames(videos);
                return videos;
            }
        } catch (Exception e) {
            Log.e(TAG, "getTrendingVideos error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Returns one page of user accounts matching the text as Channel objects. Unlike the video
     * searches, no owner lookup follows, so it costs a single request.
     */
    public List<DailymotionModels.Channel> searchUsers(String query, int page, int limit) {
        try {
            String fields = String.join(",", "id", "username", "screenname", "avatar_360_url", "description", "videos_total", "followers_total");
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            String url = API_URL + "/users?search=" + encodedQuery +
                    "&fields=" + fields +
                    "&page=" + page +
                    "&limit=" + limit;

            // executeJson returns null on an empty body or any failure, and that case maps to an
            // empty list.
            Map<String, Object> data = executeJson(url);
            if (data == null) return new ArrayList<>();

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("list");
            if (list == null) return new ArrayList<>();

            List<DailymotionModels.Channel> channels = new ArrayList<>();
            for (Map<String, Object> item : list) {
                channels.add(parseChannel(item));
            }
            return channels;
        } catch (Exception e) {
            Log.e(TAG, "searchUsers error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Lists one owner's videos, newest first, with owner names resolved. The owner value is
     * appended as given, without URL encoding.
     */
    public List<DailymotionModels.Video> getUserVideos(String owner, int page, int limit) {
        try {
            String videoFields = String.join(",", "id", "title", "thumbnail_url", "thumbnail_360_url", "owner", "created_time", "duration", "views_total", "description", "channel", "url");
            String url = API_URL + "/videos?owner=" + owner +
                    "&fields=" + videoFields +
                    "&page=" + page +
                    "&limit=" + limit +
                    "&sort=recent";

            Map<String, Object> data = executeJson(url);
            if (data == null) return new ArrayList<>();

            List<DailymotionModels.Video> videos = parseVideoList(data);
            resolveOwnerNames(videos);
            return videos;
        } catch (Exception e) {
            Log.e(TAG, "getUserVideos error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Finds videos by a single tag. One leading '#' is dropped before encoding, so "#news" and
     * "news" send the same query.
     */
    public List<DailymotionModels.Video> searchVideosByTag(String tag, int page, int limit) {
        try {
            String videoFields = String.join(",", "id", "title", "thumbnail_url", "thumbnail_360_url", "owner", "created_time", "duration", "views_total", "description", "channel", "url");
            String encodedTag = URLEncoder.encode(tag.startsWith("#") ? tag.substring(1) : tag, "UTF-8");
            String url = API_URL + "/videos?tags=" + encodedTag +
                    "&fields=" + videoFields +
                    "&page=" + page +
                    "&limit=" + limit +
                    "&sort=relevance";

            Map<String, Object> data = executeJson(url);
            if (data == null) return new ArrayList<>();

            List<DailymotionModels.Video> videos = parseVideoList(data);
            resolveOwnerNames(videos);
            return videos;
        } catch (Exception e) {
            Log.e(TAG, "searchVideosByTag error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Two-stage search: scrape playlist ids from the website's search page, then load their
     * details from the API. An empty scrape ends the search without an API call.
     */
    public List<DailymotionModels.Playlist> searchPlaylists(String query) {
        try {
            List<String> ids = scrapePlaylistIds(query);
            if (ids.isEmpty()) return new ArrayList<>();
            return getPlaylistsByIds(ids);
        } catch (Exception e) {
            Log.e(TAG, "searchPlaylists error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Loads playlist details for the given ids, keeping the order the API returns within each
     * batch and batches in order. Owner display names are filled in afterwards with one batched
     * user lookup.
     */
    public List<DailymotionModels.Playlist> getPlaylistsByIds(List<String> ids) {
        try {
            if (ids == null || ids.isEmpty()) return new ArrayList<>();

            List<DailymotionModels.Playlist> playlists = new ArrayList<>();
            // Request playlists in batches of 20 comma-separated IDs
            for (int i = 0; i < ids.size(); i += 20) {
                // subList is a view over ids; 45 ids give the ranges [0,20), [20,40) and [40,45),
                // so three requests.
                List<String> batch = ids.subList(i, Math.min(ids.size(), i + 20));
                String idsStr = String.join(",", batch);
                // The joined ids are encoded as one value, so the commas are sent as %2C.
                String url = API_URL + "/playlists?ids=" + URLEncoder.encode(idsStr, "UTF-8") +
                        "&fields=id,name,owner,videos_total,thumbnail_url,thumbnail_360_url" +
                        "&limit=100";

                Map<String, Object> data = executeJson(url);
                // A failed or empty batch is skipped silently and the remaining batches still run.
                if (data != null) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("list");
                    if (list != null) {
                        for (Map<String, Object> item : list) {
                            playlists.add(parsePlaylist(item));
                        }
                    }
                }
            }

            // Resolve owner display names in batch
            if (!playlists.isEmpty()) {
                Map<String, String> ownerMap = fetchUserNames(collectOwnerIds(playlists));
                for (DailymotionModels.Playlist p : playlists) {
                    // Owners the lookup could not resolve get a null ownerName; no fallback to the
                    // raw owner id is applied for playlists.
                    p.ownerName = ownerMap.get(p.ownerId);
                }
            }

            return playlists;
        } catch (Exception e) {
            Log.e(TAG, "getPlaylistsByIds error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Gathers non-empty owner ids in playlist order. Duplicates are kept, so an owner of several
     * playlists is sent once per playlist.
     */
    private List<String> collectOwnerIds(List<DailymotionModels.Playlist> playlists) {
        List<String> ownerIds = new ArrayList<>();
        for (DailymotionModels.Playlist p : playlists) {
            if (p.ownerId != null && !p.ownerId.isEmpty()) {
                ownerIds.add(p.ownerId);
            }
        }
        return ownerIds;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> fetchUserNames(List<String> userIds) {
        Map<String, String> names = new HashMap<>();
        try {
            // Called with an empty list, it returns the empty map without touching the network.
            if (userIds.isEmpty()) return names;
            Log.d(TAG, "fetchUserNames: fetching for " + userIds.size() + " users: " + userIds);
            for (int i = 0; i < userIds.size(); i += 20) {
                List<String> batch = userIds.subList(i, Math.min(userIds.size(), i + 20));
                String idsStr = String.join(",", batch);
                String url = API_URL + "/users?ids=" + URLEncoder.encode(idsStr, "UTF-8") +
                        "&fields=id,screenname,avatar_240_url,avatar_120_url" +
                        "&limit=100";
                Map<String, Object> data = executeJson(url);
                if (data == null) {
                    Log.w(TAG, "fetchUserNames: null response for batch: " + batch);
                    continue;
                }
                List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("list");
                if (list == null) {
                    Log.w(TAG, "fetchUserNames: null list in response");
                    continue;
                }
                Log.d(TAG, "fetchUserNames: got " + list.size() + " users from API");
                for (Map<String, Object> user : list) {
                    String id = (String) user.get("id");
                    String screenname = (String) user.get("screenname");
                    String avatarUrl = (String) user.get("avatar_240_url");
                    // Prefers the 240 px avatar and falls back to the 120 px one when the larger
                    // is missing or empty.
                    if (avatarUrl == null || avatarUrl.isEmpty()) {
                        avatarUrl = (String) user.get("avatar_120_url");
                    }
                    // The avatar is cached even when the screenname is absent, so a video can
                    // still get an avatar without a name.
                    if (id != null && avatarUrl != null && !avatarUrl.isEmpty()) {
                        sUserAvatarCache.put(id, avatarUrl);
                    }
                    // Users without a screenname are left out of the map, so callers see them as
                    // unresolved and apply their own fallback.
                    if (id != null && screenname != null) {
                        names.put(id, screenname);
                        Log.d(TAG, "fetchUserNames: " + id + " -> " + screenname);
                    } else if (id != null) {
                        Log.w(TAG, "fetchUserNames: " + id + " has null screenname");
                    }
                }
            }
            Log.d(TAG, "fetchUserNames: total resolved " + names.size() + "/" + userIds.size());
        } catch (Exception e) {
            Log.e(TAG, "fetchUserNames error: " + e.getMessage(), e);
        }
        return names;
    }

    /**
     * Returns one page of a playlist's videos in the API's default order, with owners resolved
     * like the other video lists. The playlist id becomes a path segment as given.
     */
    public List<DailymotionModels.Video> getPlaylistVideos(String playlistId, int page, int limit) {
        try {
            String videoFields = String.join(",", "id", "title", "thumbnail_url", "thumbnail_360_url", "owner", "created_time", "duration", "views_total", "description", "channel", "url");
            String url = API_URL + "/playlist/" + playlistId + "/videos" +
                    "?fields=" + videoFields +
                    "&page=" + page +
                    "&limit=" + limit;

            Map<String, Object> data = executeJson(url);
            if (data == null) return new ArrayList<>();

            List<DailymotionModels.Video> videos = parseVideoList(data);
            resolveOwnerNames(videos);
            return videos;
        } catch (Exception e) {
            Log.e(TAG, "getPlaylistVideos error: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    @SuppressWarnings("unchecked")
    private void resolveOwnerNames(List<DailymotionModels.Video> videos) {
        if (videos == null || videos.isEmpty()) return;
        List<String> ownerUsernames = new ArrayList<>();
        for (DailymotionModels.Video v : videos) {
            if (v.ownerUsername != null && !v.ownerUsername.isEmpty()) {
                ownerUsernames.add(v.ownerUsername);
            }
        }
        // No owners to look up means no network call.
        if (ownerUsernames.isEmpty()) return;
        // Must run before the avatar lookups below, because fetchUserNames is what fills
        // sUserAvatarCache for these owners.
        Map<String, String> nameMap = fetchUserNames(ownerUsernames);
        for (DailymotionModels.Video v : videos) {
            String resolved = nameMap.get(v.ownerUsername);
            if (resolved != null) {
                v.ownerName = resolved;
            } else if (v.ownerName == null) {
                v.ownerName = v.ownerUsername;
            }
            // An avatar parsed from the video's own owner object is kept; the cache only fills
            // gaps, and it is looked up by ownerUsername.
            if (v.ownerAvatarUrl == null && v.ownerUsername != null) {
                v.ownerAvatarUrl = sUserAvatarCache.get(v.ownerUsername);
            }
        }
    }

    /**
     * Reads a website search page as HTML and extracts playlist ids in page order without repeats.
     * It returns an empty list on a non-2xx status, an empty body or any exception, so
     * searchPlaylists simply finds nothing.
     */
    private List<String> scrapePlaylistIds(String query) {
        List<String> ids = new ArrayList<>();
        try {
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            String url = BASE_URL + "/search/" + encodedQuery + "/playlists";
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)")
                    .addHeader("Accept-Language", "en-US,en;q=0.9")
                    .build();

            try (Response response = mClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "scrapePlaylistIds HTTP error: " + response.code());
                    return ids;
                }

                String html = response.body() != null ? response.body().string() : null;
                if (html == null || html.isEmpty()) return ids;

                // Group 1 is the whole path and group 2 the id, an 'x' followed by digits or
                // lowercase letters, so href="/playlist/x6abc" yields "x6abc". Only double-quoted,
                // exactly matching hrefs are found.
                Pattern pattern = Pattern.compile("href=\"(/playlist/(x[0-9a-z]+))\"");
                Matcher matcher = pattern.matcher(html);
                // Use a Set to remove duplicates while preserving order
                Set<String> uniqueIds = new LinkedHashSet<>();
                while (matcher.find()) {
                    uniqueIds.add(matcher.group(2));
                }
                ids.addAll(uniqueIds);
            }
        } catch (Exception e) {
            Log.e(TAG, "scrapePlaylistIds error: " + e.getMessage());
        }
        return ids;
    }

    /**
     * Shared GET-and-parse step for the API calls that use it. It returns the parsed top-level
     * object, or null for an empty body or any exception. The HTTP status is not checked, so an
     * error reply with a JSON body is returned like a normal one.
     */
    private Map<String, Object> executeJson(String urlStr) {
        try {
            Request request = new Request.Builder()
                    .url(urlStr)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .build();

            try (Response response = mClient.newCall(request).execute()) {
                String jsonStr = response.body() != null ? response.body().string() : null;
                if (jsonStr == null || jsonStr.isEmpty()) return null;

                java.lang.reflect.Type type = new TypeToken<Map<String, Object>>() {}.getType();
                return mGson.fromJson(jsonStr, type);
            }
        } catch (Exception e) {
            Log.e(TAG, "executeJson error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps the "list" array of an API reply to Video objects, in order; a reply without "list"
     * gives an empty list. Owner names are not resolved here; callers do that separately.
     */
    private List<DailymotionModels.Video> parseVideoList(Map<String, Object> data) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("list");
        if (list == null) return new ArrayList<>();

        List<DailymotionModels.Video> videos = new ArrayList<>();
        for (Map<String, Object> item : list) {
            videos.add(parseVideo(item));
        }
        return videos;
    }

    /**
     * Builds a Channel from one user entry. id becomes "" only when the key is absent; a key
     * present with a null value stays null. Counts keep their default when missing or non-numeric.
     */
    private DailymotionModels.Channel parseChannel(Map<String, Object> data) {
        DailymotionModels.Channel channel = new DailymotionModels.Channel();
        channel.id = data.containsKey("id") ? (String) data.get("id") : "";
        channel.username = (String) data.get("username");
        channel.screenname = (String) data.get("screenname");
        channel.avatarUrl = (String) data.get("avatar_360_url");
        channel.description = (String) data.get("description");

        Object videosTotal = data.get("videos_total");
        // Gson's default mapping of JSON numbers inside Object maps gives Double, which this
        // branch converts; longValue truncates, so 12.9 becomes 12.
        if (videosTotal instanceof Double) channel.videosTotal = ((Double) videosTotal).longValue();
        else if (videosTotal instanceof Integer) channel.videosTotal = ((Integer) videosTotal).longValue();

        Object followersTotal = data.get("followers_total");
        if (followersTotal instanceof Double) channel.followersTotal = ((Double) followersTotal).longValue();
        else if (followersTotal instanceof Integer) channel.followersTotal = ((Integer) followersTotal).longValue();

        return channel;
    }

    /**
     * Builds a Playlist from one API entry. "Untitled" is used only when the name key is absent,
     * and ownerId holds the raw owner value, which getPlaylistsByIds later resolves to ownerName.
     */
    private DailymotionModels.Playlist parsePlaylist(Map<String, Object> data) {
        DailymotionModels.Playlist playlist = new DailymotionModels.Playlist();
        playlist.id = data.containsKey("id") ? (String) data.get("id") : "";
        playlist.name = data.containsKey("name") ? (String) data.get("name") : "Untitled";
        playlist.ownerId = (String) data.get("owner");
        // ownerName will be populated later
        String thumb = (String) data.get("thumbnail_url");
        // Falls back to the 360 px thumbnail when the main one is missing or empty.
        if (thumb == null || thumb.isEmpty()) {
            thumb = (String) data.get("thumbnail_360_url");
        }
        playlist.thumbnailUrl = upgradeThumbnailUrl(thumb);

        Object videosTotal = data.get("videos_total");
        if (videosTotal instanceof Double) playlist.videosTotal = ((Double) videosTotal).longValue();
        else if (videosTotal instanceof Integer) playlist.videosTotal = ((Integer) videosTotal).longValue();

        return playlist;
    }

    /**
     * Returns a playable stream URL for a video by reading the website player's metadata JSON, or
     * null on an HTTP error, an empty body, a missing "qualities" object, no usable URL, or any
     * exception. The expected shape is a map from quality label to a list of objects with a "url"
     * entry.
     */
    public String getVideoStreamUrl(String videoId) {
        try {
            String url = "https://www.dailymotion.com/player/metadata/video/" + videoId;
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .addHeader("Accept", "application/json, text/plain, */*")
                    .addHeader("Accept-Language", "en-US,en;q=0.9")
                    .addHeader("Referer", "https://www.dailymotion.com/")
                    .addHeader("Origin", "https://www.dailymotion.com")
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Sec-Fetch-Site", "same-origin")
                    .addHeader("Sec-Fetch-Mode", "cors")
                    .build();

            try (Response response = mClient.newCall(request).execute()) {
                // Unlike executeJson, this call checks the status and stops on any non-2xx reply.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "getVideoStreamUrl HTTP error: " + response.code());
                    return null;
                }

                String jsonStr = response.body() != null ? response.body().string() : null;
                if (jsonStr == null || jsonStr.isEmpty()) return null;

                java.lang.reflect.Type type = new TypeToken<Map<String, Object>>() {}.getType();
                Map<String, Object> data = mGson.fromJson(jsonStr, type);

                // The cast is not checked at runtime; if a "url" value is not a string, the
                // assignment below throws and the outer catch returns null.
                @SuppressWarnings("unchecked")
                Map<String, List<Map<String, String>>> qualities = (Map<String, List<Map<String, String>>>) data.get("qualities");
                if (qualities == null) return null;

                // Try known quality keys in order of preference
                String[] priority = {"auto", "1080", "720", "480", "380", "360", "240", "180"};
                // Labels are tried in this order, and only the first entry of each label's list is
                // examined. So when "auto" has a URL it wins even if "1080" exists.
                for (String q : priority) {
                    List<Map<String, String>> qList = qualities.get(q);
                    if (qList != null && !qList.isEmpty()) {
                        String streamUrl = qList.get(0).get("url");
                        if (streamUrl != null && !streamUrl.isEmpty()) {
                            return streamUrl;
                        }
                    }
                }

                // Final fallback: return the first non-empty url of any quality
                for (Map.Entry<String, List<Map<String, String>>> entry : qualities.entrySet()) {
                    List<Map<String, String>> qList = entry.getValue();
                    if (qList != null && !qList.isEmpty()) {
                        String streamUrl = qList.get(0).get("url");
                        if (streamUrl != null && !streamUrl.isEmpty()) {
                            return streamUrl;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getVideoStreamUrl error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Converts one API video entry into a Video, accepting owner and channel either as plain
     * strings or as expanded objects. When the owner object carries an avatar, it also stores that
     * avatar in sUserAvatarCache.
     */
    private DailymotionModels.Video parseVideo(Map<String, Object> data) {
        DailymotionModels.Video video = new DailymotionModels.Video();
        // As with channels, defaults apply only when the key is absent, not when its value is
        // null.
        video.id = data.containsKey("id") ? (String) data.get("id") : "";
        video.title = data.containsKey("title") ? (String) data.get("title") : "Untitled";

        String thumb = upgradeThumbnailUrl((String) data.get("thumbnail_url"));
        String thumb360 = upgradeThumbnailUrl((String) data.get("thumbnail_360_url"));
        // thumbnailUrl prefers thumbnail_url and thumbnail360Url prefers thumbnail_360_url, each
        // falling back to the other. With only the 360 URL present, both fields get that URL; with
        // neither present, both stay null.
        video.thumbnailUrl = (thumb != null && !thumb.isEmpty()) ? thumb : thumb360;
        video.thumbnail360Url = (thumb360 != null && !thumb360.isEmpty()) ? thumb360 : video.thumbnailUrl;

        Object owner = data.get("owner");
        // A plain string owner serves as both ownerUsername and provisional ownerName until
        // resolveOwnerNames runs.
        if (owner instanceof String) {
            video.ownerUsername = (String) owner;
            video.ownerName = video.ownerUsername;
        } else if (owner instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> ownerMap = (Map<String, Object>) owner;
            video.ownerUsername = (String) ownerMap.get("username");
            video.ownerScreenname = (String) ownerMap.get("screenname");
            // Screenname is preferred for display; the username is used when the object has none.
            video.ownerName = (video.ownerScreenname != null) ? video.ownerScreenname : video.ownerUsername;
            String avatarUrl = (String) ownerMap.get("avatar_240_url");
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                avatarUrl = (String) ownerMap.get("avatar_120_url");
            }
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                video.ownerAvatarUrl = avatarUrl;
                // The avatar is cached under the username, the same key resolveOwnerNames uses for
                // its lookups.
                if (video.ownerUsername != null) {
                    sUserAvatarCache.put(video.ownerUsername, avatarUrl);
                }
            }
        }

        Object createdTime = data.get("created_time");
        if (createdTime instanceof Double) {
            // created_time is in seconds; formatUploadDate multiplies by 1000 because
            // java.util.Date takes milliseconds.
            video.createdTime = ((Double) createdTime).longValue();
            video.uploadDate = formatUploadDate(video.createdTime);
        } else if (createdTime instanceof Integer) {
            video.createdTime = ((Integer) createdTime).longValue();
            video.uploadDate = formatUploadDate(video.createdTime);
        }

        Object duration = data.get("duration");
        if (duration instanceof Double) video.duration = ((Double) duration).longValue();
        else if (duration instanceof Integer) video.duration = ((Integer) duration).longValue();

        Object viewsTotal = data.get("views_total");
        if (viewsTotal instanceof Double) video.viewsTotal = ((Double) viewsTotal).longValue();
        else if (viewsTotal instanceof Integer) video.viewsTotal = ((Integer) viewsTotal).longValue();

        video.description = (String) data.get("description");

        Object channel = data.get("channel");
        // Channel may be a bare string or an object with a "name" entry; any other type leaves
        // channelName null.
        if (channel instanceof String) {
            video.channelName = (String) channel;
        } else if (channel instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> channelMap = (Map<String, Object>) channel;
            video.channelName = (String) channelMap.get("name");
        }

        video.url = (String) data.get("url");

        return video;
    }

    /**
     * Formats a seconds timestamp as day/month/year, using the device's default locale and time
     * zone, and returns "" if formatting throws. A new SimpleDateFormat is created per call, so no
     * formatter is shared between threads.
     */
    private String formatUploadDate(long timestamp) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            java.util.Date date = new java.util.Date(timestamp * 1000L);
            return sdf.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Identity mapping kept as the single point every thumbnail passes through; null is returned
     * as null.
     */
    private String upgradeThumbnailUrl(String url) {
        return url; // Thumbnail urls are used unchanged
    }
}
