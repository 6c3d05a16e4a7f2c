/*
 * Stand-in for the OPhim movie API (ophim1.com/v1/api), served by StubWebHost. Not part of the app.
 * Answers the list, category, country, year, search and detail endpoints that the app's
 * OPhimPluginHandler builds, computed from the catalogue stubs/data/ophim1.com/catalogue.json:
 * lists filter by list slug, category, country and year, sort by sort_field, and are cut into
 * pages of `limit`; a search keeps the movies whose name holds every word of the keyword
 * (accents ignored). Images are files under stubs/data/img.ophim1.com/.
 */
package webhost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class OPhimHandler implements StubWebHost.Handler {
    private static final String PREFIX = "/v1/api/";

    /** Registers this handler for ophim1.com. */
    public static void register() {
        StubWebHost.register("ophim1.com", PREFIX, new OPhimHandler());
    }

    @Override
    public void handle(HttpExchange exchange, Path dataDir) throws IOException {
        JsonArray movies = JsonParser.parseString(Files.readString(dataDir.resolve("catalogue.json")))
                .getAsJsonObject().getAsJsonArray("movies");
        Map<String, String> q = StubWebHost.query(exchange);
        String[] parts = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        String kind = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        JsonObject answer;
        if (kind.equals("phim")) {
            JsonObject movie = find(movies, m -> str(m, "slug").equals(arg));
            if (movie == null) {
                send(exchange, 404, error("Movie not found"));
                return;
            }
            JsonObject data = new JsonObject();
            data.add("item", movie);
            answer = ok(data);
        } else if (kind.equals("tim-kiem")) {
            String[] words = fold(q.getOrDefault("keyword", "")).split("\\s+");
            answer = page(filter(movies, m -> {
                String name = fold(str(m, "name") + " " + str(m, "origin_name"));
                for (String w : words) {
                    if (!name.contains(w)) return false;
                }
                return true;
            }), q);
        } else {
            List<JsonObject> found;
            switch (kind) {
                // Here the phim-moi list matches every movie in the catalogue, and its order comes
                // only from sort_field.
                case "danh-sach": found = filter(movies, m -> arg.equals("phim-moi") || has(m, "lists", arg)); break;
                case "the-loai": found = filter(movies, m -> has(m, "category", arg)); break;
                case "quoc-gia": found = filter(movies, m -> has(m, "country", arg)); break;
                case "nam-phat-hanh": found = filter(movies, m -> str(m, "year").equals(arg)); break;
                default:
                    send(exchange, 404, error("Unknown endpoint"));
                    return;
            }
            if (q.containsKey("category")) found.removeIf(m -> !has(m, "category", q.get("category")));
            if (q.containsKey("country")) found.removeIf(m -> !has(m, "country", q.get("country")));
            if (q.containsKey("year")) found.removeIf(m -> !str(m, "year").equals(q.get("year")));
            String sort = q.getOrDefault("sort_field", "update");
            String key = sort.equals("year") ? "year" : sort.equals("view") ? "view" : "modified";
            found.sort(Comparator.comparingLong((JsonObject m) -> m.get(key).getAsLong()).reversed());
            answer = page(found, q);
        }
        send(exchange, 200, answer);
    }

    /** The requested page of the list, in the list items' short form. */
    private static JsonObject page(List<JsonObject> found, Map<String, String> q) {
        int page = Math.max(1, parse(q.get("page"), 1));
        int limit = Math.max(1, parse(q.get("limit"), 24));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            JsonObject m = found.get(i);
            JsonObject item = new JsonObject();
            for (String k : new String[] {"slug", "name", "origin_name", "thumb_url", "poster_url", "year",
                    "quality", "lang", "episode_current"}) {
                if (m.has(k)) item.add(k, m.get(k));
            }
            items.add(item);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("currentPage", page);
        pagination.addProperty("totalItems", found.size());
        pagination.addProperty("totalItemsPerPage", limit);
        JsonObject params = new JsonObject();
        params.add("pagination", pagination);
        // The data holds only items and params, whereas the OPhim API's list answers carry more
        // fields, such as the image domain and page titles.
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("params", params);
        return ok(data);
    }

    private static List<JsonObject> filter(JsonArray movies, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : movies) {
            if (keep.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject find(JsonArray movies, Predicate<JsonObject> match) {
        List<JsonObject> found = filter(movies, match);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the array field holds the slug, as a string or as an object's "slug". */
    private static boolean has(JsonObject m, String field, String slug) {
        if (!m.has(field)) return false;
        for (JsonElement e : m.getAsJsonArray(field)) {
            String s = e.isJsonObject() ? str(e.getAsJsonObject(), "slug") : e.getAsString();
            if (s.equals(slug)) return true;
        }
        return false;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int parse(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Lower case without accents, so that "hanh dong" finds "Hành Động". */
    private static String fold(String s) {
        String d = Normalizer.normalize(s.toLowerCase(Locale.ROOT).replace('đ', 'd'), Normalizer.Form.NFD);
        return d.replaceAll("\\p{M}", "").trim();
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.add("data", data);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return o;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        StubWebHost.respond(exchange, status, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
