/*
 * Stand-in for the Dailymotion data API (api.dailymotion.com) and site (www.dailymotion.com) that
 * the app calls. Not part of the app.
 *
 * Answers are computed from stubs/data/api.dailymotion.com/catalogue.json (users, videos, playlists):
 * /videos (search, owner, tags; sort trending, recent or relevance; page, limit, fields),
 * /users (ids or search), /playlists?ids=, /playlist/<id>/videos, the playlist search page
 * www.dailymotion.com/search/<query>/playlists, and the player metadata
 * www.dailymotion.com/player/metadata/video/<id>, whose stream is the clip that this host serves
 * from stubs/data/www.dailymotion.com/media/. install() registers it with StubWebHost.
 */
package webhost;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DailymotionHandler {
    private static final String API = "api.dailymotion.com";
    private static final String SITE = "www.dailymotion.com";
    private static final String MEDIA = "https://" + SITE + "/media/";

    private DailymotionHandler() {
    }

    public static void install() {
        StubWebHost.Handler api = DailymotionHandler::api;
        for (String prefix : new String[] {"/videos", "/users", "/playlists", "/playlist/"}) {
            StubWebHost.register(API, prefix, api);
        }
        StubWebHost.register(SITE, "/search/", DailymotionHandler::searchPage);
        StubWebHost.register(SITE, "/player/metadata/video/", DailymotionHandler::metadata);
    }

    private static JsonObject catalogue(Path apiDir) throws IOException {
        return new Gson().fromJson(Files.readString(apiDir.resolve("catalogue.json")), JsonObject.class);
    }

    private static void api(HttpExchange exchange, Path dataDir) throws IOException {
        JsonObject cat = catalogue(dataDir);
        Map<String, String> q = StubWebHost.query(exchange);
        String path = exchange.getRequestURI().getPath();
        List<JsonObject> items = new ArrayList<>();
        boolean paged = true;
        if (path.equals("/videos")) {
            for (JsonObject v : list(cat, "videos")) {
                // A video matches only when each query word is a whole word of its title,
                // description or tags, whereas the Dailymotion API runs a full-text search.
                if (matches(q.get("search"), words(v, "title", "description") + " " + v.get("tags"))
                        && (q.get("owner") == null || q.get("owner").equals(str(v, "owner")))
                        && (q.get("tags") == null || hasTag(v, q.get("tags")))) {
                    items.add(video(v));
                }
            }
            // Only trending and recent reorder the results. Any other sort value, relevance
            // included, keeps the catalogue order, whereas the API ranks by relevance to the
            // search.
            if ("trending".equals(q.get("sort"))) {
                items.sort(Comparator.comparingLong((JsonObject v) -> -v.get("views_total").getAsLong()));
            } else if ("recent".equals(q.get("sort"))) {
                items.sort(Comparator.comparingLong((JsonObject v) -> -v.get("created_time").getAsLong()));
            }
        } else if (path.equals("/users")) {
            List<String> ids = split(q.get("ids"));
            for (String id : ids) {
                JsonObject u = find(cat, "users", id);
                if (u != null) items.add(user(cat, u));
            }
            if (ids.isEmpty()) {
                for (JsonObject u : list(cat, "users")) {
                    if (matches(q.get("search"), words(u, "username", "screenname", "description"))) {
                        items.add(user(cat, u));
                    }
                }
            }
            paged = ids.isEmpty();
        } else if (path.equals("/playlists")) {
            for (String id : split(q.get("ids"))) {
                JsonObject p = find(cat, "playlists", id);
                if (p != null) items.add(playlist(p));
            }
            paged = false;
        } else if (path.matches("/playlist/[^/]+/videos")) {
            JsonObject p = find(cat, "playlists", path.split("/")[2]);
            if (p == null) {
                json(exchange, 404, error("playlist not found"));
                return;
            }
            for (JsonElement id : p.getAsJsonArray("videos")) {
                items.add(video(find(cat, "videos", id.getAsString())));
            }
        } else {
            json(exchange, 404, error("no such endpoint"));
            return;
        }
        int limit = Math.max(1, Math.min(100, num(q.get("limit"), 10)));
        int page = paged ? Math.max(1, num(q.get("page"), 1)) : 1;
        int from = Math.min(items.size(), (page - 1) * limit);
        int to = Math.min(items.size(), from + limit);
        JsonArray out = new JsonArray();
        Set<String> fields = new HashSet<>(split(q.get("fields")));
        for (JsonObject item : items.subList(from, to)) {
            if (!fields.isEmpty()) item.keySet().retainAll(fields);
            out.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("page", page);
        body.addProperty("limit", limit);
        body.addProperty("total", items.size());
        body.addProperty("has_more", to < items.size());
        body.add("list", out);
        json(exchange, 200, body);
    }

    /** The site's playlist search page: a link to each playlist whose name or videos match. */
    private static void searchPage(HttpExchange exchange, Path dataDir) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        if (parts.length != 4 || !parts[3].equals("playlists")) {
            StubWebHost.respond(exchange, 404, "text/html", new byte[0]);
            return;
        }
        String query = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
        JsonObject cat = catalogue(dataDir.resolveSibling(API));
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (JsonObject p : list(cat, "playlists")) {
            StringBuilder text = new StringBuilder(str(p, "name"));
            for (JsonElement id : p.getAsJsonArray("videos")) {
                text.append(' ').append(words(find(cat, "videos", id.getAsString()), "title", "description"));
            }
            if (matches(query, text.toString())) {
                html.append("<a href=\"/playlist/").append(str(p, "id")).append("\">")
                        .append(str(p, "name")).append("</a>\n");
            }
        }
        StubWebHost.respond(exchange, 200, "text/html; charset=utf-8",
                html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Player metadata of a known video: its stream is the clip this host serves. */
    private static void metadata(HttpExchange exchange, Path dataDir) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/player/metadata/video/".length());
        JsonObject v = find(catalogue(dataDir.resolveSibling(API)), "videos", id);
        if (v == null) {
            json(exchange, 404, error("video not found"));
            return;
        }
        JsonObject stream = new JsonObject();
        // The metadata lists one MP4 file as the only "auto" quality, while the site's player
        // metadata lists HLS streams under auto.
        stream.addProperty("type", "video/mp4");
        stream.addProperty("url", MEDIA + "clip.mp4");
        JsonArray auto = new JsonArray();
        auto.add(stream);
        JsonObject qualities = new JsonObject();
        qualities.add("auto", auto);
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("title", str(v, "title"));
        body.add("qualities", qualities);
        json(exchange, 200, body);
    }

    private static JsonObject video(JsonObject v) {
        JsonObject out = v.deepCopy();
        out.remove("tags");
        // Every video gets the same thumbnail file at each size, whereas the API gives each video
        // its own thumbnails.
        out.addProperty("thumbnail_url", MEDIA + "thumb.png");
        out.addProperty("thumbnail_360_url", MEDIA + "thumb.png");
        // Here channel comes from the video's first tag, whereas the API returns channel as a
        // field of its own.
        out.addProperty("channel", v.getAsJsonArray("tags").get(0).getAsString());
        out.addProperty("url", "https://" + SITE + "/video/" + str(v, "id"));
        return out;
    }

    private static JsonObject user(JsonObject cat, JsonObject u) {
        JsonObject out = u.deepCopy();
        for (String size : new String[] {"120", "240", "360"}) {
            out.addProperty("avatar_" + size + "_url", MEDIA + "avatar.png");
        }
        int count = 0;
        for (JsonObject v : list(cat, "videos")) {
            if (str(u, "id").equals(str(v, "owner"))) count++;
        }
        out.addProperty("videos_total", count);
        return out;
    }

    private static JsonObject playlist(JsonObject p) {
        JsonObject out = p.deepCopy();
        out.remove("videos");
        out.addProperty("videos_total", p.getAsJsonArray("videos").size());
        out.addProperty("thumbnail_url", MEDIA + "thumb.png");
        out.addProperty("thumbnail_360_url", MEDIA + "thumb.png");
        return out;
    }

    /** True when there is no query, or when every word of the query is among the text's words. */
    private static boolean matches(String query, String text) {
        if (query == null || query.trim().isEmpty()) return true;
        List<String> have = Arrays.asList(text.toLowerCase(Locale.ROOT).split("\\W+"));
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\W+")) {
            if (!word.isEmpty() && !have.contains(word)) return false;
        }
        return true;
    }

    private static boolean hasTag(JsonObject v, String tag) {
        for (JsonElement t : v.getAsJsonArray("tags")) {
            if (t.getAsString().equalsIgnoreCase(tag)) return true;
        }
        return false;
    }

    private static String words(JsonObject o, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) sb.append(str(o, name)).append(' ');
        return sb.toString();
    }

    private static List<JsonObject> list(JsonObject cat, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray(name)) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(JsonObject cat, String name, String id) {
        for (JsonObject o : list(cat, name)) {
            if (str(o, "id").equals(id)) return o;
        }
        return null;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : "";
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) out.add(s.trim());
            }
        }
        return out;
    }

    private static int num(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonObject error(String message) {
        // The error body holds only a message, while the API's errors also carry a code and a
        // type.
        JsonObject inner = new JsonObject();
        inner.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", inner);
        return body;
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        StubWebHost.respond(exchange, status, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
