/*
 * StubServer: the stand-in backend for the app's REST API (HTTP on port 8088, under /api/), its
 * socket.io server (port 8089) and its media (/images/** placeholder PNG, /media/** the blank
 * video stubs/media/blank.mp4, with Range support). Catalogue data comes from stubs/catalogue.json; users, favourites,
 * continue-watch and every recorded event live in memory. Tests call start(), reset(), the
 * helpers (createUser, markSubscribed, setDown) and the getters; main() runs it alone.
 */
package com.quatator.stub;

import static com.quatator.stub.Json.b;
import static com.quatator.stub.Json.i;
import static com.quatator.stub.Json.obj;
import static com.quatator.stub.Json.objects;
import static com.quatator.stub.Json.optInt;
import static com.quatator.stub.Json.s;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.quatator.app.Api.ApiInterface;
import com.quatator.app.Api.Const;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;

public final class StubServer {
    public static final int HTTP_PORT = 8088;
    public static final int SOCKET_PORT = 8089;
    private static final String MBEAN = "com.quatator.stub:type=StubServer";
    private static final String UNAUTH = "Unauthenticated.";
    /** The same 32x18 slate PNG as stubs/media/placeholder.png, used when that file is missing. */
    private static final String PLACEHOLDER_PNG = "iVBORw0KGgoAAAANSUhEUgAAACAAAAASCAIAAAC1qksFAAAAKUlEQVR4XmOw8oqhKWLAFKIuGrWAIBq1gCAat"
            + "YAgGrWAIBq1gCCiuQUA1vz4EKS0918AAAAASUVORK5CYII=";
    private static StubServer instance;

    // ------------------------------------------------------------------ records tests read

    /** A registered user. Subscriptions come only from {@link #markSubscribed}. */
    public static final class User {
        public final int id;
        public String name, email, phone, countrycode, country, state, city, deviceId, cVersion;
        final List<Subscription> subscriptions = new ArrayList<>();

        User(int id) { this.id = id; }

        /** The active subscription (end date today or later), or null. */
        public Subscription subscription() {
            return subscriptions.stream().filter(Subscription::active).reduce((a, b) -> b).orElse(null);
        }

        public boolean isSubscribed() { return subscription() != null; }
    }

    public record Subscription(int planId, String name, int price, int durationDays, String description, LocalDate start, LocalDate end) {
        public boolean active() { return !end.isBefore(LocalDate.now()); }

        public int remainingDays() { return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), end)); }
    }

    /** One continue-watch row: per user and title (a movie, or a season of a series). */
    public static final class WatchRow {
        public final int titleId;
        public int movieType;
        public Integer episodeId;
        public int episodeIndex = -1, episodeNumber;
        public long seconds;
        public String watchingTime = "00:00:00";
        long seq;

        WatchRow(int titleId) { this.titleId = titleId; }
    }

    public record Account(int id, String token) {}

    public record SocketEvent(String name, String clientId, JsonElement data) {}

    public record TokenRequest(String endpoint, String token, String deviceId) {}

    /** JMX hook so that a copy loaded by another class loader (e.g. a second Robolectric sandbox) can stop this one. */
    public interface Control { void shutdown(); }

    private record Req(String method, String path, JsonObject body, Headers headers) {
        String token() {
            String t = headers.getFirst("AccessToken");
            return t == null ? "" : t.trim();
        }
    }

    private record Res(int code, JsonObject json) {}

    private interface Route { Res handle(Req r); }

    // ------------------------------------------------------------------ state

    private final Path stubs;
    private final Catalogue cat;
    private final byte[] png;
    private final byte[] media;
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private SocketIOServer io;
    private volatile boolean down;
    private volatile boolean refusing;
    private volatile int mediaRate;
    private volatile int delay;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, List<Integer>> favourites = new HashMap<>();
    private final Map<Integer, Map<Integer, WatchRow>> watching = new HashMap<>();
    private final List<JsonObject> suggestions = new ArrayList<>(), views = new ArrayList<>(), downloads = new ArrayList<>(),
            watchActivity = new ArrayList<>(), adTracks = new ArrayList<>(), adPolicyRequests = new ArrayList<>();
    private final Map<Integer, Integer> viewCounts = new HashMap<>(), downloadCounts = new HashMap<>();
    private final List<SocketEvent> socketEvents = new ArrayList<>();
    private final Map<UUID, String> openPlays = new HashMap<>();
    private final Map<UUID, Integer> socketUsers = new HashMap<>();
    private final List<TokenRequest> tokenRequests = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    /** The Range header of each /media/ request ("" when none), in order. */
    private final List<String> mediaRanges = new ArrayList<>();
    private int socketConnections;
    private int nextUserId = 1;
    private long seq;

    private StubServer() throws IOException {
        stubs = stubsDir();
        String base = System.getProperty("quatator.host", "http://localhost") + ":" + HTTP_PORT + "/";
        cat = new Catalogue(Json.body(Files.readString(stubs.resolve("catalogue.json"))), base);
        Path placeholder = stubs.resolve("media/placeholder.png");
        png = Files.exists(placeholder) ? Files.readAllBytes(placeholder) : Base64.getDecoder().decode(PLACEHOLDER_PNG);
        media = Files.readAllBytes(stubs.resolve("media/blank.mp4"));
        routes();
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the servers once (per JVM) and returns the running instance. */
    public static synchronized StubServer start() {
        if (instance != null) return instance;
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(MBEAN);
            if (mbs.isRegistered(name)) {
                try { mbs.invoke(name, "shutdown", new Object[0], new String[0]); } catch (Exception ignored) { }
                if (mbs.isRegistered(name)) mbs.unregisterMBean(name);
            }
            StubServer s = new StubServer();
            // Another test run on this machine may hold the ports: wait for it to end.
            for (long end = System.currentTimeMillis() + 600_000; ; Thread.sleep(1000)) {
                try {
                    s.startServers();
                    break;
                } catch (java.net.BindException e) {
                    if (System.currentTimeMillis() > end) throw e;
                }
            }
            mbs.registerMBean(new StandardMBean((Control) s::stopServers, Control.class), name);
            instance = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    /** Stops both servers; the next start() starts a fresh instance. */
    public void stop() {
        synchronized (StubServer.class) {
            stopServers();
            try { ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(MBEAN)); } catch (Exception ignored) { }
            if (instance == this) instance = null;
        }
    }

    private void startServers() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 64);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        Configuration cfg = new Configuration();
        cfg.setPort(SOCKET_PORT);
        SocketConfig sc = new SocketConfig();
        sc.setReuseAddress(true);
        cfg.setSocketConfig(sc);
        io = new SocketIOServer(cfg);
        io.addConnectListener(c -> { synchronized (this) { socketConnections++; } });
        io.addDisconnectListener(c -> {
            boolean changed;
            synchronized (this) {
                socketUsers.remove(c.getSessionId());
                changed = openPlays.remove(c.getSessionId()) != null;
            }
            if (changed) broadcastStatus();
        });
        for (String ev : List.of("connect-user", "disconnect-user", "query", "play_movie", "close_player", "recent_View", "download_video")) {
            io.addEventListener(ev, Object.class, (c, data, ack) -> onSocketEvent(ev, c, data, ack));
        }
        try {
            io.start();
        } catch (Exception e) {
            http.stop(0);
            throw e;
        }
    }

    private void stopServers() {
        if (io != null) io.stop();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        io = null;
        http = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server: http://localhost:" + HTTP_PORT + "/api/ and socket.io on port " + SOCKET_PORT);
        new CountDownLatch(1).await();
    }

    private static Path stubsDir() {
        String p = System.getProperty("quatator.stubs.dir");
        if (p != null) return Paths.get(p);
        List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        try { starts.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception ignored) { }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                if (Files.exists(dir.resolve("stubs/catalogue.json"))) return dir.resolve("stubs");
            }
        }
        throw new IllegalStateException("stubs/catalogue.json not found (set -Dquatator.stubs.dir)");
    }

    // ------------------------------------------------------------------ test API

    /** Clears users, tokens, favourites, continue-watch, open plays and every recorded event; the server comes back up. */
    public synchronized void reset() {
        List.<Map<?, ?>>of(users, tokens, favourites, watching, viewCounts, downloadCounts, openPlays, socketUsers).forEach(Map::clear);
        List.<List<?>>of(suggestions, views, downloads, watchActivity, adTracks, adPolicyRequests, socketEvents, tokenRequests, requests, mediaRanges)
                .forEach(List::clear);
        socketConnections = 0;
        cat.removeFillers();
        down = false;
        refusing = false;
        mediaRate = 0;
        delay = 0;
    }

    /** Adds n plain movies (see Catalogue.addFillerMovies) until reset(): enough to page a grid. */
    public synchronized void addFillerMovies(int n) { cat.addFillerMovies(n); }

    /** While down, every HTTP request (HEAD included) answers 503. */
    public void setDown(boolean down) { this.down = down; }

    /** While refusing, every /api/ request answers 200 with status false and no data. */
    public void setRefusing(boolean refusing) { this.refusing = refusing; }

    /** Throttles /media/ bodies to about this many bytes per second (0 = unlimited), so a download can be paused. */
    public void setMediaRate(int bytesPerSecond) { this.mediaRate = Math.max(0, bytesPerSecond); }

    /** Holds every HTTP answer this many ms (0 = none), so a test can act while a request is on its way. */
    public void setDelay(int ms) { this.delay = Math.max(0, ms); }

    /** http://localhost:8088/ (the host follows -Dquatator.host, as Const does). */
    public String baseUrl() { return cat.base; }

    /** Registers a user (as user/register would) and returns its id and a valid token. */
    public Account createUser(String name, String phone) {
        return createUser(name, phone, "", "India", "Maharashtra", "Mumbai");
    }

    public synchronized Account createUser(String name, String phone, String email, String country, String state, String city) {
        User u = new User(nextUserId++);
        u.name = name;
        u.phone = phone;
        u.email = email == null ? "" : email;
        u.countrycode = "";
        u.country = country;
        u.state = state;
        u.city = city;
        u.deviceId = "";
        u.cVersion = "";
        users.put(u.id, u);
        return new Account(u.id, issueToken(u.id));
    }

    /** A new valid token for the user. */
    public synchronized String issueToken(int userId) {
        byte[] sig = new byte[16];
        random.nextBytes(sig);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The token has the three base64url parts of a JWT, and its header names HS256, but the
        // third part is 16 random bytes rather than an HMAC-SHA256 of header and payload, so it
        // cannot be verified as a JWT. The stub accepts it only by exact lookup in tokens, so
        // revokeTokens or reset() makes it invalid.
        String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":" + userId + ",\"iat\":" + System.currentTimeMillis() / 1000 + "}").getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(sig);
        tokens.put(token, userId);
        return token;
    }

    /** Invalidates every token of the user (as a login on another device would). */
    public synchronized void revokeTokens(int userId) {
        tokens.values().removeIf(id -> id == userId);
    }

    /** Makes the user paid on the first plan of the catalogue. The only way a user becomes paid. */
    public void markSubscribed(int userId) {
        markSubscribed(userId, i(cat.plans().get(0), "id", 1));
    }

    public synchronized void markSubscribed(int userId, int planId) {
        User u = users.get(userId);
        JsonObject p = cat.plan(planId);
        if (u == null || p == null) throw new IllegalArgumentException("unknown user " + userId + " or plan " + planId);
        LocalDate today = LocalDate.now();
        int days = i(p, "duration", 30);
        u.subscriptions.add(new Subscription(planId, s(p, "title", ""), i(p, "price", 0), days, s(p, "description", ""), today, today.plusDays(days)));
    }

    // Getters: copies of the recorded state, safe to read while the app runs.

    public synchronized List<User> users() { return new ArrayList<>(users.values()); }

    public synchronized User user(int id) { return users.get(id); }

    public synchronized User userByPhone(String phone) {
        String n = normPhone(phone, "");
        return users.values().stream().filter(u -> normPhone(u.phone, "").equals(n)).findFirst().orElse(null);
    }

    /** Favourite title ids (movies or seasons), oldest first. */
    public synchronized List<Integer> favourites(int userId) { return new ArrayList<>(favourites.getOrDefault(userId, List.of())); }

    /** Continue-watch rows, most recently updated first. */
    public synchronized List<WatchRow> continueWatch(int userId) {
        return rows(userId).values().stream().sorted(Comparator.comparingLong((WatchRow w) -> w.seq).reversed()).collect(Collectors.toList());
    }

    /** Suggestion bodies, each with the sender's user_id added. */
    public synchronized List<JsonObject> suggestions() { return new ArrayList<>(suggestions); }

    /** VIEW_MOVIE / DOWNLOAD_MOVIE calls per movie_id as sent, and their bodies (with auth_user_id added). */
    public synchronized int viewCount(int titleId) { return viewCounts.getOrDefault(titleId, 0); }

    public synchronized int downloadCount(int titleId) { return downloadCounts.getOrDefault(titleId, 0); }

    public synchronized List<JsonObject> views() { return new ArrayList<>(views); }

    public synchronized List<JsonObject> downloads() { return new ArrayList<>(downloads); }

    /** AD_ACTIVITY (watch activity), AD_TRACK and AD_PLAYBACK_POLICY bodies in arrival order. */
    public synchronized List<JsonObject> watchActivity() { return new ArrayList<>(watchActivity); }

    public synchronized List<JsonObject> adTracks() { return new ArrayList<>(adTracks); }

    public synchronized List<JsonObject> adPolicyRequests() { return new ArrayList<>(adPolicyRequests); }

    /** Every socket event received, in order (or only those with this name). */
    public synchronized List<SocketEvent> socketEvents() { return new ArrayList<>(socketEvents); }

    public synchronized List<SocketEvent> socketEvents(String name) {
        return socketEvents.stream().filter(e -> e.name().equals(name)).collect(Collectors.toList());
    }

    /** Whether (and how often) a socket.io client connected since the last reset. */
    public synchronized boolean socketConnected() { return socketConnections > 0; }

    public synchronized int socketConnections() { return socketConnections; }

    /** User ids bound to a live socket by connect-user. */
    public synchronized List<Integer> onlineUsers() { return new ArrayList<>(socketUsers.values()); }

    /** The get_server_status payload: open play_movie count per server subdomain. */
    public synchronized Map<String, Integer> serverStatus() {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String srv : cat.servers) m.put(srv, (int) openPlays.values().stream().filter(srv::equals).count());
        return m;
    }

    /** POST auth/{endpoint} calls in order; token is the bare token (without the XXXX wrapping). */
    public synchronized List<TokenRequest> streamTokenRequests() { return new ArrayList<>(tokenRequests); }

    /** "METHOD /path" of every HTTP request received. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    public synchronized List<String> mediaRanges() { return new ArrayList<>(mediaRanges); }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                requests.add(method + " " + path);
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Thread.sleep(delay);
            if (down) {
                send(ex, 503, json(obj("status", false, "message", "Service unavailable")), "application/json");
            } else if (path.startsWith("/images/")) {
                send(ex, 200, png, "image/png");
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
            } else if (!path.equals("/api") && !path.startsWith("/api/")) {
                send(ex, 404, json(obj("status", false, "message", "Not found")), "application/json");
            } else if (refusing) {
                send(ex, 200, json(obj("status", false, "message", "Refused")), "application/json");
            } else {
                String route = path.replaceFirst("^/api/?", "").replaceAll("/+$", "");
                Res res;
                if (route.isEmpty() || method.equals("HEAD")) {
                    res = new Res(200, obj("status", true, "message", "OK"));
                } else {
                    Route h = routes.get(route);
                    if (h == null && route.startsWith("actors/detail/")) h = this::actorDetail;
                    if (h == null && route.startsWith("auth/")) h = this::streamToken;
                    Req req = new Req(method, route, Json.body(text), ex.getRequestHeaders());
                    synchronized (this) {
                        res = h == null ? new Res(404, obj("status", false, "message", "Not found")) : h.handle(req);
                    }
                }
                send(ex, res.code(), json(res.json()), "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, json(obj("status", false, "message", String.valueOf(e))), "application/json");
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] json(JsonObject o) { return Json.GSON.toJson(o).getBytes(StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** A stored file under stubs/media/ when present, else the blank video; Range gives 206. */
    private void media(HttpExchange ex, String name) throws IOException {
        byte[] data = media;
        Path mediaDir = stubs.resolve("media").normalize();
        Path file = mediaDir.resolve(name).normalize();
        if (file.startsWith(mediaDir) && Files.isRegularFile(file)) data = Files.readAllBytes(file);
        long total = data.length, start = 0, end = total - 1;
        int code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        h.set("ETag", "\"" + Integer.toHexString(name.hashCode()) + "-" + total + "\"");
        // Last-Modified is the same fixed time for every file rather than that file's own
        // modification time. The ETag is built from the name's hash and the byte length, not from
        // the content.
        h.set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
        String range = ex.getRequestHeaders().getFirst("Range");
        synchronized (this) {
            mediaRanges.add(range == null ? "" : range);
        }
        if (range != null && range.trim().startsWith("bytes=")) {
            // Only the first range of a list such as bytes=0-99,200-299 is served, as a single 206
            // body with one Content-Range. Under HTTP range rules, honouring several ranges calls
            // for a multipart/byteranges reply. A spec that fails to parse falls back to the whole
            // file with 200.
            String spec = range.trim().substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, total - Long.parseLong(spec.substring(1)));
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) end = Math.min(total - 1, Long.parseLong(spec.substring(dash + 1)));
                }
                if (start >= total || start > end) {
                    h.set("Content-Range", "bytes */" + total);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            } catch (NumberFormatException e) {
                start = 0;
                end = total - 1;
            }
        }
        long len = end - start + 1;
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        OutputStream os = ex.getResponseBody();
        for (long pos = start; pos <= end; ) {
            int rate = mediaRate;
            // Throttled, about eight writes a second, so that even the small video takes a while.
            int n = (int) Math.min(rate > 0 ? Math.max(256, Math.min(16 * 1024, rate / 8)) : 16 * 1024, end - pos + 1);
            os.write(data, (int) pos, n);
            pos += n;
            if (rate > 0) {
                os.flush();
                try {
                    Thread.sleep(Math.max(1, n * 1000L / rate));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------ routes

    /** The path of an ApiInterface method, read from its Retrofit annotation. */
    private static String rp(String method) {
        for (Method m : ApiInterface.class.getMethods()) {
            if (!m.getName().equals(method)) continue;
            if (m.getAnnotation(POST.class) != null) return m.getAnnotation(POST.class).value();
            if (m.getAnnotation(GET.class) != null) return m.getAnnotation(GET.class).value();
            if (m.getAnnotation(HTTP.class) != null) return m.getAnnotation(HTTP.class).path();
        }
        throw new IllegalStateException("ApiInterface has no " + method);
    }

    /** The path of a Volley Const URL relative to Const.BASE_URL. */
    private static String v(String url) { return url.substring(Const.BASE_URL.length()); }

    private void routes() {
        routes.put(rp("getAdvertisment"), r -> envelope(cat.adverts()));
        routes.put(rp("getAllActor"), r -> envelope(cat.actors(r.body())));
        routes.put(rp("getAllAppCategory"), r -> envelope(cat.appCategories(r.body())));
        routes.put(rp("getAllCategory"), r -> envelope(cat.categories(r.body())));
        routes.put(rp("getAllMovie"), r -> envelope(cat.movies(r.body())));
        routes.put(rp("getAllMovieByAppCategory"), r -> envelope(cat.appCategoryMovies(r.body())));
        routes.put(rp("getAllMovieByOttList"), r -> envelope(cat.ottMovies(r.body())));
        routes.put(rp("getAllSeason"), r -> envelope(cat.sessions(r.body())));
        routes.put(rp("getMovieByCategory"), r -> envelope(cat.categoryMovies(r.body())));
        routes.put(rp("getOttList"), r -> envelope(cat.otts(r.body())));
        routes.put(rp("getSearchMovieSessions"), r -> envelope(cat.search(r.body())));
        routes.put(rp("getSlider"), r -> envelope(cat.sliders(r.body())));
        routes.put(rp("getAppImageUrl"), r -> envelope(cat.imageBases()));
        routes.put(rp("checkUpdate"), r -> envelope(cat.appUpdate()));
        routes.put(rp("getRelatedMovies"), r -> ok(obj("status", true, "message", "", "error", null, "data", obj("records", cat.related(r.body())))));
        routes.put(rp("getMovieDetails"), this::detail);
        routes.put(rp("getFavoritesList"), this::favouriteList);
        routes.put(rp("toggleFavorite"), this::toggleFavourite);
        routes.put(rp("createContinueWatch"), this::watchCreate);
        Route cw = r -> r.method().equals("DELETE") ? watchDelete(r) : watchList(r);
        routes.put(rp("getContinueWatchList"), cw);
        routes.put(rp("removeContinueWatch"), cw);

        Route profile = r -> r.method().equals("PUT") ? updateProfile(r) : profile(r);
        routes.put(v(Const.PROFILE_GET_USER), profile);
        routes.put(v(Const.UPDATE_PROFILE), profile);
        routes.put(v(Const.REGISTER_URL), this::register);
        routes.put(v(Const.LOGIN_URL), this::login);
        routes.put(v(Const.REFRESH_TOKEN), this::refresh);
        routes.put(v(Const.COUNTRIES_API), r -> ok(obj("status", true, "message", "", "data", cat.geo("Countries", r.body()))));
        routes.put(v(Const.STATES_API), r -> ok(obj("status", true, "message", "", "data", cat.geo("States", r.body()))));
        routes.put(v(Const.CITIES_API), r -> ok(obj("status", true, "message", "", "data", cat.geo("Cities", r.body()))));
        routes.put(v(Const.ALL_PLAN_GET), r -> ok(obj("status", true, "message", "", "data", obj("records", cat.plans()))));
        routes.put(v(Const.SUBSCRITION_HISTORY), this::subscriptionHistory);
        routes.put(v(Const.MOVIE_SUGGESTION), this::suggestion);
        routes.put(v(Const.VIEW_MOVIE), r -> count(r, views, viewCounts, "View recorded"));
        routes.put(v(Const.DOWNLOAD_MOVIE), r -> count(r, downloads, downloadCounts, "Download recorded"));
        routes.put(v(Const.AD_PLAYBACK_POLICY), this::adPolicy);
        routes.put(v(Const.AD_TRACK), r -> {
            adTracks.add(r.body());
            return ok(obj("status", true, "message", "Tracked"));
        });
        routes.put(v(Const.AD_ACTIVITY), this::watchActivityEvent);
    }

    private static Res ok(JsonObject o) { return new Res(200, o); }

    /** E: {status:true, message:"", data}. */
    private static Res envelope(JsonObject data) { return ok(obj("status", true, "message", "", "data", data)); }

    private static JsonObject error(int code, String message, Object info) { return obj("code", code, "message", message, "additional_info", info); }

    private static Res failure(int code, String message) { return ok(obj("status", false, "message", message, "error", error(code, message, ""))); }

    /** Validation failure in the register/profile shape: data string, error.message, additional_info object. */
    private static Res invalid(String field, String message) {
        return ok(obj("status", false, "message", message, "error", error(422, message, obj(field, message)), "data", message));
    }

    private User auth(Req r) {
        Integer id = tokens.get(r.token());
        return id == null ? null : users.get(id);
    }

    /** status false + {code:500, message:"Unauthenticated."}; HTTP 401 instead when strict and a (bad) token was sent. */
    private static Res unauth(Req r, boolean strict) {
        return new Res(strict && !r.token().isEmpty() ? 401 : 200,
                obj("status", false, "message", UNAUTH, "error", error(500, UNAUTH, "")));
    }

    private Map<Integer, WatchRow> rows(int userId) { return watching.computeIfAbsent(userId, k -> new LinkedHashMap<>()); }

    private List<Integer> favs(int userId) { return favourites.computeIfAbsent(userId, k -> new ArrayList<>()); }

    // ------------------------------------------------------------------ catalogue reads with the caller

    private Res actorDetail(Req r) {
        JsonObject d;
        try {
            d = cat.actorDetail(Integer.parseInt(r.path().substring("actors/detail/".length())));
        } catch (NumberFormatException e) {
            d = null;
        }
        return d == null ? new Res(404, obj("status", false, "message", "Actor not found", "data", null))
                : ok(obj("status", true, "message", "", "data", d));
    }

    private Res detail(Req r) {
        int id = i(r.body(), "movie_id", -1);
        JsonObject t = cat.title(id);
        if (t == null) {
            return ok(obj("status", false, "message", "Movie not found", "error", error(404, "Movie not found", ""), "data", obj("detail", null)));
        }
        JsonObject d = cat.detail(t);
        User u = auth(r);
        WatchRow w = u == null ? null : rows(u.id).get(id);
        d.addProperty("is_favourite", u != null && favs(u.id).contains(id));
        d.addProperty("is_watch", w != null);
        d.addProperty("watching_time", w == null ? "00:00:00" : w.watchingTime);
        return envelope(obj("detail", d));
    }

    private Res favouriteList(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, false);
        List<JsonObject> records = new ArrayList<>();
        for (int id : favs(u.id)) {
            JsonObject t = cat.title(id);
            if (t != null) records.add(0, obj("i", id, "mt", i(t, "mt", 0), "mti", s(t, "mti", ""), "t", s(t, "t", "")));
        }
        if (s(r.body(), "sortOrder", "desc").equalsIgnoreCase("asc")) java.util.Collections.reverse(records);
        List<JsonObject> page = Catalogue.page(records, r.body(), 1000);
        return ok(obj("status", true, "message", "", "error", null, "data", obj("records", page)));
    }

    private Res toggleFavourite(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, false);
        int id = i(r.body(), "movie_id", -1);
        JsonObject t = cat.title(id);
        if (t == null) return failure(404, "Movie not found");
        String what = i(t, "mt", 0) == 1 ? "Series" : "Movie";
        List<Integer> f = favs(u.id);
        if (f.remove((Integer) id)) return ok(obj("status", true, "message", what + " deleted from favourites"));
        f.add(id);
        return ok(obj("status", true, "message", what + " added to favourites"));
    }

    // ------------------------------------------------------------------ continue watching

    private Res watchList(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, false);
        List<JsonObject> records = new ArrayList<>();
        for (WatchRow w : continueWatch(u.id)) {
            JsonObject t = cat.title(w.titleId);
            JsonObject rec = obj("i", w.titleId, "nm", s(t, "nm", ""), "mt", w.movieType, "mti", s(t, "mti", ""),
                    "mpi", s(t, "mpi", ""), "t", s(t, "t", ""), "watching_time", w.watchingTime);
            if (w.movieType == 1 && w.episodeId != null) {
                rec.addProperty("episode_id", w.episodeId);
                rec.addProperty("episode_index", w.episodeIndex);
                rec.addProperty("episode_number", w.episodeNumber);
            }
            records.add(rec);
        }
        if (s(r.body(), "sortOrder", "desc").equalsIgnoreCase("asc")) java.util.Collections.reverse(records);
        return ok(obj("status", true, "message", "", "data", obj("records", Catalogue.page(records, r.body(), 1000))));
    }

    private Res watchCreate(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, false);
        JsonObject b = r.body();
        long secs = b.has("watching_time") ? Json.seconds(b.get("watching_time")) : Json.seconds(b.get("position_sec"));
        WatchRow w = upsertWatch(u.id, i(b, "movie_id", -1), optInt(b, "episode_id"), Math.max(0, secs), optInt(b, "episode_index"), optInt(b, "episode_number"));
        return w == null ? failure(404, "Movie not found") : ok(obj("status", true, "message", "saved"));
    }

    /** Upsert per user + title; an episode id given as movie_id resolves to its season. Null for an unknown title. */
    private WatchRow upsertWatch(int userId, int movieId, Integer episodeId, long secs, Integer index, Integer number) {
        JsonObject t = cat.title(movieId);
        if (t == null && cat.titleOfVideo.containsKey(movieId) && i(cat.title(cat.titleOfVideo.get(movieId)), "mt", 0) == 1) {
            episodeId = movieId;
            t = cat.title(cat.titleOfVideo.get(movieId));
        }
        if (t == null) return null;
        int id = i(t, "i", 0);
        WatchRow w = rows(userId).computeIfAbsent(id, WatchRow::new);
        w.movieType = i(t, "mt", 0);
        if (w.movieType == 1) {
            List<Integer> eps = objects(t, "videos").stream().map(v -> i(v, "i", 0)).collect(Collectors.toList());
            if (episodeId == null && index != null && index >= 0 && index < eps.size()) episodeId = eps.get(index);
            if (episodeId == null && number != null && number >= 1 && number <= eps.size()) episodeId = eps.get(number - 1);
            if (episodeId != null) {
                int pos = eps.indexOf(episodeId);
                w.episodeId = episodeId;
                w.episodeIndex = pos >= 0 ? pos : index != null ? index : -1;
                w.episodeNumber = pos >= 0 ? pos + 1 : number != null ? number : 0;
            }
        }
        w.seconds = secs;
        w.watchingTime = Json.hms(secs);
        w.seq = ++seq;
        return w;
    }

    private Res watchDelete(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, false);
        boolean removed = rows(u.id).remove(i(r.body(), "movie_id", -1)) != null;
        return ok(obj("status", removed, "message", removed ? "Removed" : "Not in continue watching"));
    }

    /** AD_ACTIVITY: recorded; with a known user_id, pause/heartbeat/exit upsert continue-watch and complete removes it. */
    private Res watchActivityEvent(Req r) {
        JsonObject b = r.body();
        watchActivity.add(b);
        User u = users.get(i(b, "user_id", -1));
        String event = s(b, "event", "");
        int movieId = i(b, "movie_id", -1);
        if (u != null && List.of("pause", "heartbeat", "exit").contains(event)) {
            upsertWatch(u.id, movieId, optInt(b, "episode_id"), Math.max(0, Json.seconds(b.get("position_sec"))), null, null);
        } else if (u != null && event.equals("complete")) {
            rows(u.id).remove(movieId);
        }
        return ok(obj("status", true, "message", "Recorded"));
    }

    // ------------------------------------------------------------------ users

    private JsonObject userJson(User u) {
        Subscription s = u.subscription();
        JsonObject sub = s == null
                ? obj("status", false, "name", "", "package_price", 0, "package_duration", 0, "package_description", "",
                        "package_start", "", "package_end", "", "remaining_days", 0)
                : obj("status", true, "name", s.name(), "package_price", s.price(), "package_duration", s.durationDays(),
                        "package_description", s.description(), "package_start", s.start().toString(),
                        "package_end", s.end().toString(), "remaining_days", s.remainingDays());
        return obj("id", u.id, "first_name", u.name, "email", u.email, "phone", u.phone, "countrycode", u.countrycode,
                "country", u.country, "state", u.state, "city", u.city, "subscription", sub);
    }

    /** Digits with a leading "+"; a number without "+" gets the country code in front. */
    private static String normPhone(String phone, String countrycode) {
        String p = phone == null ? "" : phone.replaceAll("[\\s()-]", "");
        if (p.isEmpty() || p.startsWith("+")) return p;
        String cc = countrycode == null ? "" : countrycode.replaceAll("[^0-9]", "");
        return "+" + cc + p;
    }

    private User byEmail(String email) {
        if (email == null || email.isBlank()) return null;
        return users.values().stream().filter(x -> email.trim().equalsIgnoreCase(x.email)).findFirst().orElse(null);
    }

    private Res register(Req r) {
        JsonObject b = r.body();
        String name = s(b, "name", "").trim(), email = s(b, "email", "").trim();
        String phone = normPhone(s(b, "phone", ""), s(b, "countrycode", ""));
        if (name.isEmpty()) return invalid("name", "The name field is required.");
        if (phone.length() < 5) return invalid("phone", "The phone field is required.");
        if (userByPhone(phone) != null) return invalid("phone", "The phone has already been taken.");
        if (byEmail(email) != null) return invalid("email", "Email already taken");
        Account a = createUser(name, phone, email, s(b, "country", ""), s(b, "state", ""), s(b, "city", ""));
        User u = users.get(a.id());
        u.countrycode = s(b, "countrycode", "");
        u.deviceId = s(b, "device_id", String.valueOf(r.headers().getFirst("x-device-id")));
        u.cVersion = s(b, "c_version", "");
        return ok(obj("status", true, "message", "Registration successful", "data", obj("jwt", a.token(), "user", userJson(u))));
    }

    private Res login(Req r) {
        JsonObject b = r.body();
        User u = userByPhone(normPhone(s(b, "phone", ""), s(b, "countrycode", "")));
        if (u == null) {
            return ok(obj("status", false, "message", "User not found",
                    "error", error(404, "User not found", "No account is registered with this phone number."), "data", "User not found"));
        }
        u.deviceId = s(b, "device_id", u.deviceId);
        u.cVersion = s(b, "c_version", u.cVersion);
        return ok(obj("status", true, "message", "Login successful", "data", obj("jwt", issueToken(u.id), "user", userJson(u))));
    }

    private Res refresh(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, false);
        return ok(obj("status", true, "message", "Token refreshed", "data", obj("jwt", issueToken(u.id))));
    }

    /** POST user/profile: an unknown token gets the 200 "Unauthenticated." body that Splash and Profile log out on. */
    private Res profile(Req r) {
        User u = auth(r);
        return u == null ? unauth(r, false) : ok(obj("status", true, "message", "", "data", userJson(u)));
    }

    private Res updateProfile(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, true);
        JsonObject b = r.body();
        String email = s(b, "email", u.email).trim();
        User other = byEmail(email);
        if (other != null && other != u) return invalid("email", "Email already taken");
        if (b.has("name") && s(b, "name", "").trim().isEmpty()) return invalid("name", "The name field is required.");
        u.name = s(b, "name", u.name).trim();
        u.email = email;
        u.country = s(b, "country", u.country);
        u.state = s(b, "state", u.state);
        u.city = s(b, "city", u.city);
        return ok(obj("status", true, "message", "Profile updated successfully", "data", userJson(u)));
    }

    private Res subscriptionHistory(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, false);
        List<JsonObject> history = new ArrayList<>();
        for (Subscription s : u.subscriptions) {
            history.add(0, obj("id", s.planId(), "name", s.name(), "package_price", s.price(), "package_start", s.start().toString(),
                    "package_end", s.end().toString(), "status", s.active() ? 1 : 0, "remaining_days", s.remainingDays()));
        }
        List<JsonObject> current = history.stream().filter(h -> i(h, "status", 0) == 1).limit(1).collect(Collectors.toList());
        return ok(obj("status", true, "message", "", "data", obj("current_plan", current, "plans_history", history)));
    }

    private Res suggestion(Req r) {
        User u = auth(r);
        if (u == null) return unauth(r, false);
        JsonObject rec = r.body().deepCopy();
        rec.addProperty("user_id", u.id);
        suggestions.add(rec);
        return ok(obj("status", true, "message", "Thanks for your suggestion"));
    }

    /** VIEW_MOVIE / DOWNLOAD_MOVIE: counted per movie_id as sent; 401 for a bad token. */
    private Res count(Req r, List<JsonObject> log, Map<Integer, Integer> counts, String message) {
        User u = auth(r);
        if (u == null) return unauth(r, true);
        JsonObject rec = r.body().deepCopy();
        rec.addProperty("auth_user_id", u.id);
        log.add(rec);
        counts.merge(i(r.body(), "movie_id", -1), 1, Integer::sum);
        return ok(obj("status", true, "message", message));
    }

    /** Ads unless the caller is a paid user (found by token or device id); with no user, the body's "subscribed" decides. */
    private Res adPolicy(Req r) {
        JsonObject b = r.body();
        adPolicyRequests.add(b);
        User u = auth(r);
        String device = s(b, "device_id", "");
        if (u == null && !device.isEmpty()) {
            u = users.values().stream().filter(x -> device.equals(x.deviceId)).reduce((x, y) -> y).orElse(null);
        }
        boolean paid = u != null ? u.isSubscribed() : b(b, "subscribed", false);
        return envelope(cat.adPolicy(!paid));
    }

    /** POST auth/{endpoint}: {"<endpoint>": "XXXX" + token + "XXXX"} for any segment. */
    private Res streamToken(Req r) {
        String endpoint = r.path().substring("auth/".length());
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenRequests.add(new TokenRequest(endpoint, token, r.headers().getFirst("x-device-id")));
        JsonObject o = new JsonObject();
        o.addProperty(endpoint, "XXXX" + token + "XXXX");
        return ok(o);
    }

    // ------------------------------------------------------------------ socket.io

    private void onSocketEvent(String ev, SocketIOClient c, Object data, AckRequest ack) {
        JsonElement payload = data == null ? JsonNull.INSTANCE : Json.GSON.toJsonTree(data);
        UUID sid = c.getSessionId();
        boolean changed = false;
        synchronized (this) {
            socketEvents.add(new SocketEvent(ev, sid.toString(), payload));
            JsonObject o = payload.isJsonObject() ? payload.getAsJsonObject() : new JsonObject();
            switch (ev) {
                case "connect-user" -> socketUsers.put(sid, i(o, "id", -1));
                case "disconnect-user" -> socketUsers.remove(sid);
                case "play_movie" -> changed = !s(o, "ip", "").equals(openPlays.put(sid, s(o, "ip", "")));
                case "close_player" -> changed = openPlays.remove(sid) != null;
                default -> { }
            }
        }
        if (ev.equals("query") && ack.isAckRequested()) ack.sendAckData(Map.of("status", true));
        if (ev.equals("query") || ev.equals("connect-user")) c.sendEvent("get_server_status", serverStatus());
        if (changed) broadcastStatus();
    }

    private void broadcastStatus() {
        SocketIOServer s = io;
        if (s != null) s.getBroadcastOperations().sendEvent("get_server_status", serverStatus());
    }
}
