// Local stand-in for the config host (config.example, panel.example), the IPTV panel (player_api.php
// and its stream paths), the media hosts and the weather API (api.openweathermap.org). JDK only
// (com.sun.net.httpserver), loopback only. Every reply is computed from the request over the plain
// data files in the folder named by the system property stub.data (default "stubs/data"); the text
// "{base}" in those files becomes this server's base URL. The app reaches it through the system
// property stub.server (its OkHttp client sends the fixed hosts here).
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds a JDK HTTP server to the loopback address and sends every request through handle. Handle
 * collects query, urlencoded and multipart parameters, lets route pick a reply by matching the
 * path, and writes it with send, which also serves single byte ranges for media replies. Handlers
 * build Reply values from the data files, which are reread on each call. Panel requests go to
 * Panel, and media handlers check accounts through it before generating bytes with Media. An
 * exception while routing becomes a 500 text reply rather than a dropped connection.
 */
public final class StubServer {
    static final int SEGMENT_SECONDS = 4, VOD_SECONDS = 8, APK_BYTES = 1 << 20;

    private final HttpServer http;
    private final ExecutorService pool;
    final Path data = Paths.get(System.getProperty("stub.data", "stubs/data"));
    private final Panel panel = new Panel(this);

    /** A reply: status, content type, body; media replies honour Range. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final boolean media;

        Reply(int code, String type, byte[] body, boolean media) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.media = media;
        }
    }

    private StubServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, pool);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server at " + s.baseUrl() + " (data: " + s.data.toAbsolutePath() + ")");
    }

    // ---- plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply r;
            try {
                r = route(ex.getRequestURI().getPath(), params(ex));
            } catch (RuntimeException | IOException e) {
                r = text(500, "stub server error: " + e);
            }
            send(ex, r);
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, Map<String, String> q) throws IOException {
        String[] p = path.substring(1).split("/");
        if (path.matches("/users/[^/]+/(app|app_config)\\.txt")) return encoded("config.json");
        if (path.matches("/users/[^/]+/announcements\\.txt")) return encoded("announcements.json");
        if (path.equals("/player_api.php")) return panel.api(q);
        if (path.matches("/data/2\\.5/(weather|find)")) return weather(p[2], q);
        if (path.matches("/(images/[\\w.-]+|img/w/\\d\\d[dn])\\.png")) {
            return new Reply(200, "image/png", Media.png(0x203040 + (path.hashCode() & 0x7F7F7F), 48), true);
        }
        if (path.matches("/vast/\\w+\\.xml")) {
            return new Reply(200, "application/xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"/>"), false);
        }
        if (path.matches("/(live|movie|series)/[^/]+/[^/]+/\\d+\\.\\w+")) {
            String[] idExt = p[3].split("\\.");
            return stream(p[0], p[1], p[2], Long.parseLong(idExt[0]), idExt[1]);
        }
        if (path.matches("/hls/[^/]+/[^/]+/(live|movie|series)/\\d+/\\d+\\.ts")) {
            return segment(p[1], p[2], p[3], Long.parseLong(p[4]), Long.parseLong(p[5].replace(".ts", "")));
        }
        if (path.matches("/timeshift/[^/]+/[^/]+/\\d+/[^/]+/\\d+\\.\\w+")) {
            return timeshift(p[1], p[2], p[3], p[4], p[5].split("\\.")[0]);
        }
        if (path.matches("(/streaming)?/timeshift\\.php")) {
            return timeshift(q.get("username"), q.get("password"), q.get("duration"), q.get("start"), q.get("stream"));
        }
        if (path.matches("/youtube/[\\w-]+\\.mp4")) return trailer(p[1].replace(".mp4", ""));
        if (path.matches("/update/[\\w.-]+\\.apk")) return apk(path);
        return text(404, "not found: " + path);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), m);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && b.find()) {
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(b.group(1)))) {
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                int split = part.indexOf("\r\n\r\n");
                if (split < 0 || !name.find()) continue;
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                m.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void form(String raw, Map<String, String> m) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        int code = r.code;
        byte[] body = r.body;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (r.media) h.set("Accept-Ranges", "bytes");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (code == 200 && r.media && m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            long len = body.length, a, z;
            if (m.group(1).isEmpty()) {
                a = Math.max(0, len - Long.parseLong(m.group(2)));
                z = len - 1;
            } else {
                a = Long.parseLong(m.group(1));
                z = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
            }
            if (a >= len || a > z) {
                h.set("Content-Range", "bytes */" + len);
                code = 416;
                body = new byte[0];
            } else {
                h.set("Content-Range", "bytes " + a + "-" + z + "/" + len);
                code = 206;
                body = Arrays.copyOfRange(body, (int) a, (int) z + 1);
            }
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            h.set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    // ---- data helpers (shared with Panel) ----

    Object load(String file) throws IOException {
        String text = new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
        return Json.parse(text.replace("{base}", baseUrl()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    /** The element of a list of objects whose key has the given value (compared as text), or null. */
    static Map<String, Object> find(Object list, String key, String value) {
        for (Object o : list(list)) if (String.valueOf(map(o).get(key)).equals(value)) return map(o);
        return null;
    }

    /** An ordered JSON object from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", utf8(Json.write(body)), false);
    }

    static Reply text(int code, String body) {
        return new Reply(code, "text/plain; charset=utf-8", utf8(body), false);
    }

    // ---- config host ----

    /** The data file's JSON, Base64-encoded four times (the app decodes four times, then parses). */
    private Reply encoded(String file) throws IOException {
        String s = Json.write(load(file));
        for (int i = 0; i < 4; i++) s = Base64.getEncoder().encodeToString(utf8(s));
        return text(200, s);
    }

    private Reply apk(String path) throws IOException {
        String url = str(map(map(load("config.json")).get("version")), "version_download_url_apk");
        if (!url.endsWith(path)) return text(404, "no such update: " + path);
        byte[] b = new byte[APK_BYTES];
        b[0] = 'P';
        b[1] = 'K';
        for (int i = 2; i < b.length; i++) b[i] = (byte) (i * 31 + (i >> 9));
        return new Reply(200, "application/vnd.android.package-archive", b, true);
    }

    // ---- media ----

    /** /live, /movie and /series paths: credentials and id checked against the data. */
    private Reply stream(String kind, String user, String pass, long id, String ext) throws IOException {
        if (panel.activeAccount(user, pass) == null) return text(401, "bad credentials");
        if (kind.equals("live")) {
            if (find(map(load("live.json")).get("streams"), "stream_id", "" + id) == null) return text(404, "no such channel");
            long seq = now() / SEGMENT_SECONDS;
            if (ext.equals("m3u8")) return playlist(user, pass, kind, id, seq - 2, 3, false);
            if (ext.equals("ts")) return new Reply(200, "video/mp2t", Media.ts((int) id, now(), 10), true);
            return text(404, "unsupported format " + ext);
        }
        String container = container(kind, id);
        if (container == null) return text(404, "no such " + kind);
        if (ext.equals("m3u8")) return playlist(user, pass, kind, id, 0, VOD_SECONDS / SEGMENT_SECONDS, true);
        if (!ext.equals(container)) return text(404, "not available as " + ext);
        return new Reply(200, "video/mp4", Media.mp4((int) id, VOD_SECONDS), true);
    }

    /** The container extension of a movie or an episode (id = series*1000 + season*100 + episode), or null. */
    private String container(String kind, long id) throws IOException {
        if (kind.equals("movie")) {
            Map<String, Object> m = find(map(load("vod.json")).get("streams"), "stream_id", "" + id);
            return m == null ? null : str(m, "container_extension");
        }
        Map<String, Object> s = find(map(load("series.json")).get("series"), "series_id", "" + id / 1000);
        List<Object> seasons = s == null ? null : list(s.get("seasons"));
        int season = (int) (id % 1000 / 100), episode = (int) (id % 100);
        if (seasons == null || season < 1 || season > seasons.size() || episode < 1
                || episode > list(seasons.get(season - 1)).size()) return null;
        return str(s, "container_extension");
    }

    private Reply playlist(String user, String pass, String kind, long id, long first, int count, boolean vod) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n" + (vod ? "#EXT-X-PLAYLIST-TYPE:VOD\n" : ""));
        for (long seq = first; seq < first + count; seq++) {
            b.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(baseUrl()).append("/hls/").append(user)
                    .append('/').append(pass).append('/').append(kind).append('/').append(id).append('/').append(seq).append(".ts\n");
        }
        if (vod) b.append("#EXT-X-ENDLIST\n");
        return new Reply(200, "application/vnd.apple.mpegurl", utf8(b.toString()), false);
    }

    private Reply segment(String user, String pass, String kind, long id, long seq) throws IOException {
        if (panel.activeAccount(user, pass) == null) return text(401, "bad credentials");
        boolean known = kind.equals("live") ? find(map(load("live.json")).get("streams"), "stream_id", "" + id) != null
                : container(kind, id) != null;
        long last = kind.equals("live") ? now() / SEGMENT_SECONDS : VOD_SECONDS / SEGMENT_SECONDS - 1;
        if (!known || seq > last) return text(404, "no such segment");
        return new Reply(200, "video/mp2t", Media.ts((int) id, seq * SEGMENT_SECONDS, SEGMENT_SECONDS), true);
    }

    /** Catch-up: start "yyyy-MM-dd:HH-mm" (server time zone) inside the channel's archive, duration in minutes. */
    private Reply timeshift(String user, String pass, String minutes, String start, String stream) throws IOException {
        if (panel.activeAccount(user, pass) == null) return text(401, "bad credentials");
        Map<String, Object> ch = stream == null ? null : find(map(load("live.json")).get("streams"), "stream_id", stream);
        if (ch == null || num(ch, "tv_archive") != 1) return text(404, "no archive for this channel");
        long from;
        int dur;
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
            f.setTimeZone(panel.zone());
            from = f.parse(start).getTime() / 1000;
            dur = Integer.parseInt(minutes);
        } catch (java.text.ParseException | RuntimeException e) {
            return text(400, "bad start or duration");
        }
        if (dur <= 0 || from >= now() || from < now() - num(ch, "tv_archive_duration") * 86400) {
            return text(404, "outside the archive");
        }
        return new Reply(200, "video/mp2t", Media.ts((int) num(ch, "stream_id"), from, Math.min(dur * 60, 20)), true);
    }

    /** Trailers named by youtube_trailer in the movie and series data. */
    private Reply trailer(String videoId) throws IOException {
        if (videoId.isEmpty() || find(map(load("vod.json")).get("streams"), "youtube_trailer", videoId) == null
                && find(map(load("series.json")).get("series"), "youtube_trailer", videoId) == null) {
            return text(404, "video unavailable");
        }
        return new Reply(200, "video/mp4", Media.mp4(videoId.hashCode(), VOD_SECONDS), true);
    }

    // ---- weather API ----

    private Reply weather(String api, Map<String, String> q) throws IOException {
        // Any non-empty appid is accepted here, whereas the OpenWeather API also answers 401 for a
        // key it does not know.
        if (q.getOrDefault("appid", "").isEmpty()) {
            return json(401, obj("cod", 401, "message", "Invalid API key."));
        }
        List<Object> cities = list(load("cities.json"));
        String units = q.getOrDefault("units", "standard");
        if (api.equals("weather")) {
            Map<String, Object> c = q.containsKey("id") ? find(cities, "id", q.get("id"))
                    : q.containsKey("q") ? matches(cities, q.get("q"), true).stream().findFirst().orElse(null) : null;
            return c == null ? json(404, obj("cod", "404", "message", "city not found")) : json(200, cityWeather(c, units));
        }
        String query = q.getOrDefault("q", "").trim();
        if (query.isEmpty()) return json(400, obj("cod", "400", "message", "Nothing to geocode"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : matches(cities, query, "accurate".equals(q.get("type")))) out.add(cityWeather(c, units));
        return json(200, obj("message", "accurate".equals(q.get("type")) ? "accurate" : "like", "cod", "200",
                "count", out.size(), "list", out));
    }

    /** Cities whose name equals (accurate) or contains the query's name part; "Name,CC" also filters the country. */
    private static List<Map<String, Object>> matches(List<Object> cities, String query, boolean accurate) {
        String[] parts = query.toLowerCase(Locale.ROOT).split(",");
        String name = parts[0].trim(), country = parts.length > 1 ? parts[1].trim() : "";
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : cities) {
            String n = str(map(o), "name").toLowerCase(Locale.ROOT);
            if ((accurate ? n.equals(name) : n.contains(name))
                    && (country.isEmpty() || str(map(o), "country").equalsIgnoreCase(country))) out.add(map(o));
        }
        return out;
    }

    /** OpenWeather-style current weather: temperature follows the local solar time, in the requested units. */
    private static Map<String, Object> cityWeather(Map<String, Object> c, String units) {
        double lon = ((Number) c.get("lon")).doubleValue();
        long now = now();
        double hour = ((now % 86400) / 3600.0 + lon / 15 + 48) % 24;
        double celsius = ((Number) c.get("temp_c")).doubleValue() + 3 * Math.cos(2 * Math.PI * (hour - 15) / 24);
        int id = (int) num(c, "weather_id");
        String icon = (id < 300 ? "11" : id < 500 ? "09" : id == 511 ? "13" : id < 510 ? "10" : id < 600 ? "09"
                : id < 700 ? "13" : id < 800 ? "50" : id == 800 ? "01" : id == 801 ? "02" : id == 802 ? "03" : "04")
                + (hour >= 6 && hour < 18 ? "d" : "n");
        String desc = str(c, "description");
        String main = id < 300 ? "Thunderstorm" : id < 500 ? "Drizzle" : id < 600 ? "Rain" : id < 700 ? "Snow"
                : id < 800 ? Character.toUpperCase(desc.charAt(0)) + desc.substring(1) : id == 800 ? "Clear" : "Clouds";
        // The timezone field here is the longitude divided by 15, rounded to whole hours and
        // multiplied by 3600. The OpenWeather API gives the city's actual UTC offset in seconds,
        // which can differ through daylight saving or half-hour zones.
        return obj("coord", obj("lon", c.get("lon"), "lat", c.get("lat")),
                "weather", List.of(obj("id", id, "main", main, "description", desc, "icon", icon)),
                "base", "stations",
                "main", obj("temp", temp(celsius, units), "feels_like", temp(celsius - 1.5, units),
                        "temp_min", temp(celsius - 2, units), "temp_max", temp(celsius + 2, units),
                        "pressure", c.get("pressure"), "humidity", c.get("humidity")),
                "dt", now, "sys", obj("country", c.get("country")),
                "timezone", Math.round(lon / 15) * 3600, "id", c.get("id"), "name", c.get("name"), "cod", 200);
    }

    private static double temp(double celsius, String units) {
        double t = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        return Math.round(t * 100) / 100.0;
    }
}
