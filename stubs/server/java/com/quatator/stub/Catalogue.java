/*
 * Builds an in-memory catalogue from a JSON root and answers list and detail reads with
 * JsonObjects shaped for responses. The constructor copies each movie with mt 0, and copies each
 * season with mt 1, a 1-based season_number and any series field the season lacks; every title is
 * indexed under the id of its group's first season, or under its own id for a movie. Reads filter
 * the entries list, then run search, then sort, then page, and map each item through poster,
 * video, season or detail, with abs turning relative paths into absolute ones against base. Filler
 * movies change entries, titles and entryOf until removeFillers undoes them, so later reads see
 * the fillers too.
 */
package com.quatator.stub;

import static com.quatator.stub.Json.arr;
import static com.quatator.stub.Json.i;
import static com.quatator.stub.Json.ints;
import static com.quatator.stub.Json.obj;
import static com.quatator.stub.Json.objects;
import static com.quatator.stub.Json.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The read-only catalogue (stubs/catalogue.json) and every catalogue read computed from it. A
 * series is a group of seasons; each season is a title of its own (mt 1), and lists show one
 * entry per series: its first season.
 */
final class Catalogue {
    final JsonObject root;
    final String base;
    final List<String> servers = new ArrayList<>();
    /** Movies and seasons by id, seasons merged with their series' fields. */
    final Map<Integer, JsonObject> titles = new LinkedHashMap<>();
    /** List entries in catalogue order: every movie and the first season of every series. */
    final List<JsonObject> entries = new ArrayList<>();
    final Map<Integer, Integer> entryOf = new HashMap<>();
    final Map<Integer, List<JsonObject>> seasonsOf = new HashMap<>();
    final Map<Integer, Integer> titleOfVideo = new HashMap<>();
    final Map<Integer, JsonObject> actors = new LinkedHashMap<>();

    Catalogue(JsonObject root, String base) {
        this.root = root;
        this.base = base;
        for (JsonElement e : root.getAsJsonArray("servers")) servers.add(e.getAsString());
        for (JsonObject a : objects(root, "actors")) actors.put(i(a, "i", 0), a);
        for (JsonObject m : objects(root, "movies")) {
            JsonObject t = m.deepCopy();
            t.addProperty("mt", 0);
            add(t, i(t, "i", 0));
            entries.add(t);
        }
        for (JsonObject series : objects(root, "series")) {
            List<JsonObject> seasons = new ArrayList<>();
            int first = -1;
            for (JsonObject season : objects(series, "seasons")) {
                JsonObject t = season.deepCopy();
                for (Map.Entry<String, JsonElement> f : series.entrySet()) {
                    if (!f.getKey().equals("seasons") && !t.has(f.getKey())) t.add(f.getKey(), f.getValue().deepCopy());
                }
                t.addProperty("mt", 1);
                t.addProperty("season_number", seasons.size() + 1);
                if (first < 0) first = i(t, "i", 0);
                seasons.add(t);
                add(t, first);
            }
            if (first > 0) {
                seasonsOf.put(first, seasons);
                entries.add(seasons.get(0));
            }
        }
    }

    /** Test filler: n plain movies "Vault Reel NN", older than the catalogue's, in no group; until removeFillers. */
    private final List<Integer> fillers = new ArrayList<>();

    void addFillerMovies(int n) {
        for (int k = 0; k < n; k++) {
            JsonObject t = obj("i", 9001 + fillers.size(), "nm", String.format("Vault Reel %02d", fillers.size() + 1), "mt", 0,
                    "rat", "5.0", "r_year", "2000-01-01", "created_at", "2000-01-01", "mti", "vault-reel.png", "mpi", "vault-reel.png");
            fillers.add(i(t, "i", 0));
            add(t, i(t, "i", 0));
            entries.add(t);
        }
    }

    void removeFillers() {
        entries.removeIf(e -> fillers.contains(i(e, "i", 0)));
        fillers.forEach(id -> { titles.remove(id); entryOf.remove(id); });
        fillers.clear();
    }

    private void add(JsonObject t, int entryId) {
        int id = i(t, "i", 0);
        titles.put(id, t);
        entryOf.put(id, entryId);
        for (JsonObject v : objects(t, "videos")) titleOfVideo.put(i(v, "i", 0), id);
    }

    /** Relative paths become absolute against the server base; absolute URLs and "" stay. */
    String abs(String v) {
        if (v == null || v.isEmpty() || v.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return v == null ? "" : v;
        return base + (v.startsWith("/") ? v.substring(1) : v);
    }

    JsonObject title(int id) { return titles.get(id); }

    // ---------------------------------------------------------------- shapes

    /** P: a poster in a list. */
    JsonObject poster(JsonObject t) {
        List<JsonObject> genres = genres(t).stream().map(g -> obj("genre_name", g)).collect(Collectors.toList());
        return obj("i", i(t, "i", 0), "nm", s(t, "nm", ""), "mt", i(t, "mt", 0), "mti", s(t, "mti", ""), "t", s(t, "t", ""),
                "movie_rating", s(t, "rat", ""), "releasedate", s(t, "r_year", ""), "last_added_date", s(t, "created_at", ""),
                "movie_genre", genres);
    }

    List<JsonObject> posters(List<JsonObject> ts) { return ts.stream().map(this::poster).collect(Collectors.toList()); }

    static List<String> genres(JsonObject t) {
        List<String> out = new ArrayList<>();
        for (String g : s(t, "gen", "").split(",")) if (!g.trim().isEmpty()) out.add(g.trim());
        return out;
    }

    JsonObject actorRs(JsonObject a) {
        return obj("i", i(a, "i", 0), "nm", s(a, "nm", ""), "ai", s(a, "ai", ""), "gender", s(a, "gender", "0"));
    }

    /** V: a feature or an episode, with its stream links (per server), fallback and download links. */
    JsonObject video(JsonObject v) {
        String file = s(v, "file", "video-" + i(v, "i", 0) + ".mp4");
        List<JsonObject> free = new ArrayList<>(), premium = new ArrayList<>();
        for (String srv : servers) {
            free.add(obj("subdomain", srv, "link", abs("media/" + srv + "/" + file)));
            premium.add(obj("subdomain", srv, "link", abs("media/" + srv + "/hd/" + file)));
        }
        return obj("i", i(v, "i", 0), "title", s(v, "title", ""), "dec", s(v, "dec", ""),
                "video_thumbnail_image", s(v, "video_thumbnail_image", ""), "links", free, "links_3", premium,
                "link_1", abs("media/" + file), "link_2", abs("media/download/" + file), "link_3", "", "link_4", "");
    }

    /** S: a title's own detail fields (also the body of D). */
    JsonObject season(JsonObject t) {
        List<JsonObject> cast = new ArrayList<>();
        for (int a : ints(t, "actors")) if (actors.containsKey(a)) cast.add(actorRs(actors.get(a)));
        return obj("i", i(t, "i", 0), "nm", s(t, "nm", ""), "plot", s(t, "plot", ""), "rat", s(t, "rat", ""),
                "run", s(t, "run", ""), "r_year", s(t, "r_year", ""), "movie_trailer", abs(s(t, "movie_trailer", "")),
                "movie_youtube_link", s(t, "movie_youtube_link", ""), "mt", i(t, "mt", 0), "mpi", s(t, "mpi", ""),
                "mti", s(t, "mti", ""), "gen", s(t, "gen", ""), "genres", genres(t), "actors", cast,
                "videos", objects(t, "videos").stream().map(this::video).collect(Collectors.toList()));
    }

    /** D without the caller's fields: a movie with sessions [], or a season with all seasons of its series. */
    JsonObject detail(JsonObject t) {
        JsonObject d = season(t);
        List<JsonObject> sessions = new ArrayList<>();
        if (i(t, "mt", 0) == 1) for (JsonObject s : seasonsOf.getOrDefault(entryOf.get(i(t, "i", 0)), List.of())) sessions.add(season(s));
        d.add("sessions", arr(sessions));
        return d;
    }

    // ---------------------------------------------------------------- sorting, filters, paging

    static List<JsonObject> sort(List<JsonObject> in, JsonObject body, String defCol) {
        String col = s(body, "sortColumn", defCol).trim().toLowerCase(Locale.ROOT);
        String ord = s(body, "sortOrder", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>(in);
        if (col.isEmpty()) col = defCol;
        if (col.equals("shuffle")) {
            Collections.shuffle(out);
            return out;
        }
        Comparator<JsonObject> c;
        boolean desc;
        switch (col) {
            case "position_number": c = Comparator.comparingInt(o -> i(o, "position_number", Integer.MAX_VALUE)); desc = false; break;
            case "name": c = Comparator.comparing(o -> s(o, "nm", "").toLowerCase(Locale.ROOT)); desc = false; break;
            case "id": c = Comparator.comparingInt(o -> i(o, "i", 0)); desc = true; break;
            case "movie_rating": c = Comparator.comparingDouble(o -> rating(o)); desc = true; break;
            case "created_at": c = Comparator.comparing(o -> s(o, "created_at", "")); desc = true; break;
            default: c = Comparator.comparing(o -> s(o, "r_year", "")); desc = true; break;
        }
        out.sort(c);
        if (ord.isEmpty() ? desc : ord.equals("desc")) Collections.reverse(out);
        return out;
    }

    private static double rating(JsonObject o) {
        return s(o, "rat", "").matches("\\d+(\\.\\d+)?") ? Double.parseDouble(s(o, "rat", "")) : 0;
    }

    /** page/limit, and the shuffleIds rule: on page 2+ with ids already seen, the first limit unseen items. */
    static List<JsonObject> page(List<JsonObject> in, JsonObject body, int defLimit) {
        int limit = i(body, "limit", defLimit);
        if (limit <= 0) limit = defLimit;
        int page = Math.max(1, i(body, "page", 1));
        Set<Integer> seen = new HashSet<>(ints(body, "shuffleIds"));
        if (page > 1 && !seen.isEmpty()) {
            return in.stream().filter(o -> !seen.contains(i(o, "i", 0))).limit(limit).collect(Collectors.toList());
        }
        long from = (long) (page - 1) * limit;
        return from >= in.size() ? new ArrayList<>() : new ArrayList<>(in.subList((int) from, (int) Math.min(in.size(), from + limit)));
    }

    static List<JsonObject> search(List<JsonObject> in, JsonObject body) {
        String key = s(body, "searchKey", "").trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return in;
        return in.stream().filter(o -> s(o, "nm", "").toLowerCase(Locale.ROOT).contains(key)).collect(Collectors.toList());
    }

    static List<JsonObject> list(List<JsonObject> in, JsonObject body, String defCol, int defLimit) {
        return page(sort(search(in, body), body, defCol), body, defLimit);
    }

    private List<JsonObject> entriesWhere(Predicate<JsonObject> p) { return entries.stream().filter(p).collect(Collectors.toList()); }

    private boolean anySeason(JsonObject entry, Predicate<JsonObject> p) {
        if (i(entry, "mt", 0) == 0) return p.test(entry);
        return seasonsOf.getOrDefault(i(entry, "i", 0), List.of(entry)).stream().anyMatch(p);
    }

    // ---------------------------------------------------------------- catalogue reads (the "data" of E)

    JsonObject sliders(JsonObject body) {
        return obj("records", page(sort(objects(root, "sliders"), new JsonObject(), "position_number"), body, 10).stream()
                .map(o -> obj("i", i(o, "i", 0), "sti", s(o, "sti", ""), "mt", i(o, "mt", 0))).collect(Collectors.toList()));
    }

    JsonObject otts(JsonObject body) {
        return obj("getAllOtt-records", list(objects(root, "otts"), body, "position_number", 40).stream()
                .map(o -> obj("i", i(o, "i", 0), "nm", s(o, "nm", ""), "oi", s(o, "oi", ""))).collect(Collectors.toList()));
    }

    JsonObject actors(JsonObject body) {
        return obj("getAllActor-records", list(new ArrayList<>(actors.values()), body, "position_number", 40).stream()
                .map(this::actorRs).collect(Collectors.toList()));
    }

    /** null for an unknown actor. */
    JsonObject actorDetail(int id) {
        JsonObject a = actors.get(id);
        if (a == null) return null;
        JsonObject d = actorRs(a);
        d.addProperty("about", s(a, "about", ""));
        d.addProperty("birthdate", s(a, "birthdate", ""));
        d.add("movies_actors", arr(posters(entriesWhere(e -> anySeason(e, t -> ints(t, "actors").contains(id))))));
        return d;
    }

    JsonObject categories(JsonObject body) {
        return obj("getAllCategory-records", list(objects(root, "categories"), body, "position_number", 40).stream()
                .map(o -> obj("i", i(o, "i", 0), "nm", s(o, "nm", ""), "ci", s(o, "ci", ""))).collect(Collectors.toList()));
    }

    private List<JsonObject> rowTitles(JsonObject row) {
        List<JsonObject> out = new ArrayList<>();
        for (int id : ints(row, "title_ids")) {
            Integer entry = entryOf.get(id);
            JsonObject t = entry == null ? null : titles.get(entry);
            if (t != null && !out.contains(t)) out.add(t);
        }
        return out;
    }

    private JsonObject row(int id) {
        return objects(root, "app_categories").stream().filter(r -> i(r, "i", 0) == id).findFirst().orElse(null);
    }

    JsonObject appCategories(JsonObject body) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : sort(objects(root, "app_categories"), body, "position_number")) {
            List<JsonObject> titles = rowTitles(r);
            rows.add(obj("i", i(r, "i", 0), "nm", s(r, "nm", ""), "type", s(r, "type", "0"),
                    "movies", posters(titles.subList(0, Math.min(20, titles.size())))));
        }
        return obj("getAllAppCategoryList-records", rows);
    }

    JsonObject appCategoryMovies(JsonObject body) {
        JsonObject r = row(i(body, "appcategoryId", -1));
        List<JsonObject> ts = r == null ? List.of() : rowTitles(r);
        // Fixed-order rows (type "1") and position_number keep the row's manual order.
        String col = s(body, "sortColumn", "position_number");
        boolean manual = r != null && "1".equals(s(r, "type", "0")) || col.equalsIgnoreCase("position_number");
        List<JsonObject> sorted = manual ? new ArrayList<>(ts) : sort(ts, body, "releasedate");
        return obj("getAllMovieByAppCategory-records", obj("movies", posters(page(sorted, body, 40))));
    }

    JsonObject categoryMovies(JsonObject body) {
        int id = i(body, "category_id", -1);
        return obj("getMovieByCategory-records", posters(list(entriesWhere(e -> ints(e, "categories").contains(id)), body, "releasedate", 40)));
    }

    JsonObject ottMovies(JsonObject body) {
        int id = i(body, "ottId", -1);
        return obj("getAllMovieByOtt-records", obj("movies", posters(list(entriesWhere(e -> ints(e, "otts").contains(id)), body, "releasedate", 40))));
    }

    JsonObject movies(JsonObject body) {
        return obj("getMovie-records", posters(list(entriesWhere(e -> i(e, "mt", 0) == 0), body, "releasedate", 40)));
    }

    JsonObject sessions(JsonObject body) {
        return obj("getSession-records", posters(list(entriesWhere(e -> i(e, "mt", 0) == 1), body, "releasedate", 40)));
    }

    /** Movies and series (one entry each) whose name, or any season's name, contains searchKey. */
    JsonObject search(JsonObject body) {
        String key = s(body, "searchKey", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = key.isEmpty() ? List.of()
                : entriesWhere(e -> anySeason(e, t -> s(t, "nm", "").toLowerCase(Locale.ROOT).contains(key)));
        JsonObject paging = obj("limit", i(body, "limit", 50), "page", i(body, "page", 1));
        return obj("getSearchMovieSessions-records", posters(page(sort(hits, body, "name"), paging, 50)));
    }

    /** Same type, sharing a category or genre first, never the title itself or its sibling seasons. */
    List<JsonObject> related(JsonObject body) {
        JsonObject t = titles.get(i(body, "movie_id", -1));
        if (t == null) return List.of();
        int own = entryOf.get(i(t, "i", 0));
        Set<Object> tags = new HashSet<>(ints(t, "categories"));
        tags.addAll(genres(t));
        List<JsonObject> near = new ArrayList<>(), far = new ArrayList<>();
        for (JsonObject e : entries) {
            if (i(e, "i", 0) == own || i(e, "mt", 0) != i(t, "mt", 0)) continue;
            boolean shares = ints(e, "categories").stream().anyMatch(tags::contains) || genres(e).stream().anyMatch(tags::contains);
            (shares ? near : far).add(e);
        }
        List<JsonObject> ordered = new ArrayList<>(sort(near, body, "shuffle"));
        ordered.addAll(sort(far, body, "shuffle"));
        return page(ordered, body, 40).stream()
                .map(e -> obj("i", i(e, "i", 0), "mt", i(e, "mt", 0), "mti", s(e, "mti", ""))).collect(Collectors.toList());
    }

    JsonObject adverts() {
        return obj("getAdvertisment-records", objects(root, "advertisements").stream()
                .map(a -> obj("i", i(a, "i", 0), "advertisement_image", abs(s(a, "advertisement_image", "")),
                        "advertisement_type", s(a, "advertisement_type", "image"), "advertisement_link", abs(s(a, "advertisement_link", ""))))
                .collect(Collectors.toList()));
    }

    JsonObject imageBases() {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("image_bases").entrySet()) {
            String url = abs(e.getValue().getAsString());
            out.add(e.getKey(), obj("url", url.endsWith("/") ? url : url + "/"));
        }
        return out;
    }

    JsonObject appUpdate() {
        JsonObject u = root.getAsJsonObject("app_update").deepCopy();
        u.addProperty("update_url", abs(s(u, "update_url", "")));
        return u;
    }

    List<JsonObject> plans() { return objects(root, "plans"); }

    JsonObject plan(int id) {
        return plans().stream().filter(p -> i(p, "id", 0) == id).findFirst().orElse(null);
    }

    /** kind: "Countries", "States" (by countryId) or "Cities" (by stateId). */
    JsonObject geo(String kind, JsonObject body) {
        List<JsonObject> countries = objects(root, "countries"), rows = new ArrayList<>();
        if (kind.equals("Countries")) rows = countries;
        for (JsonObject c : countries) {
            if (kind.equals("States") && i(c, "i", 0) == i(body, "countryId", -1)) rows = objects(c, "states");
            if (kind.equals("Cities")) for (JsonObject st : objects(c, "states")) if (i(st, "i", 0) == i(body, "stateId", -1)) rows = objects(st, "cities");
        }
        return obj("getAll" + kind + "-records", list(rows, body, "name", 1000).stream()
                .map(o -> obj("i", i(o, "i", 0), "nm", s(o, "nm", ""))).collect(Collectors.toList()));
    }

    /** The playback policy; without ads (a paid caller) preroll is null and midroll disabled. */
    JsonObject adPolicy(boolean withAds) {
        JsonObject p = root.getAsJsonObject("ad_policy");
        JsonObject mid = p.getAsJsonObject("midroll").deepCopy();
        JsonArray ads = new JsonArray();
        if (withAds) for (JsonObject a : objects(mid, "ads")) ads.add(creative(a));
        mid.add("ads", ads);
        if (!withAds) mid.addProperty("enabled", false);
        return obj("session_id", UUID.randomUUID().toString(), "campaign", p.get("campaign").deepCopy(),
                "preroll", withAds ? creative(p.getAsJsonObject("preroll")) : JsonNull.INSTANCE, "midroll", mid);
    }

    private JsonObject creative(JsonObject c) {
        JsonObject out = c.deepCopy();
        out.addProperty("media_url", abs(s(c, "media_url", "")));
        out.addProperty("click_url", abs(s(c, "click_url", "")));
        return out;
    }
}
