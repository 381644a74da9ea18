// Local stand-in for the config host, the IPTV panel, the media hosts and the weather API: this part
// answers the panel's player_api.php (Xtream-style: login and the get_* actions) from accounts.json,
// live.json, vod.json and series.json. Programme guides are computed from each channel's show list,
// slot length and the current time.
package stubserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static stubserver.StubServer.find;
import static stubserver.StubServer.json;
import static stubserver.StubServer.list;
import static stubserver.StubServer.map;
import static stubserver.StubServer.now;
import static stubserver.StubServer.num;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.str;
import static stubserver.StubServer.utf8;

/**
 * Answers player_api.php requests: api checks the credentials against accounts.json, refuses
 * disabled accounts outright and refuses expired ones for any action other than the bare login,
 * then picks a builder by action. Each builder reshapes entries of live.json, vod.json or
 * series.json into a panel reply. Every call rereads its data file through the server, so edits to
 * the data show on the next request. Image links, episode ids and guide slots are derived from the
 * data rather than stored, and the server's stream handlers reuse activeAccount and zone for their
 * own checks.
 */
final class Panel {
    private final StubServer server;

    Panel(StubServer server) {
        this.server = server;
    }

    private Map<String, Object> accounts() throws IOException {
        return map(server.load("accounts.json"));
    }

    TimeZone zone() throws IOException {
        return TimeZone.getTimeZone(str(map(accounts().get("server")), "timezone"));
    }

    private Map<String, Object> account(String user, String pass) throws IOException {
        Map<String, Object> a = find(accounts().get("accounts"), "username", String.valueOf(user));
        return a != null && str(a, "password").equals(pass) ? a : null;
    }

    /** "Disabled" as the data says, "Expired" once exp_date has passed, otherwise "Active". */
    private static String status(Map<String, Object> a) {
        if (str(a, "status").equalsIgnoreCase("Disabled")) return "Disabled";
        return num(a, "exp_date") <= now() ? "Expired" : "Active";
    }

    /** The account if the credentials match and it is neither disabled nor expired. */
    Map<String, Object> activeAccount(String user, String pass) throws IOException {
        Map<String, Object> a = account(user, pass);
        return a != null && status(a).equals("Active") ? a : null;
    }

    StubServer.Reply api(Map<String, String> q) throws IOException {
        Map<String, Object> a = account(q.get("username"), q.get("password"));
        if (a == null) return json(401, obj("user_info", obj("auth", 0)));
        String status = status(a), action = q.getOrDefault("action", "");
        if (status.equals("Disabled") || !action.isEmpty() && !status.equals("Active")) {
            return json(401, obj("user_info", obj("auth", 0, "status", status)));
        }
        switch (action) {
            case "":
                return json(200, login(a, status));
            case "get_live_categories":
                return json(200, categories("live.json"));
            case "get_vod_categories":
                return json(200, categories("vod.json"));
            case "get_series_categories":
                return json(200, categories("series.json"));
            case "get_live_streams":
                return json(200, items("live.json", "streams", q.get("category_id"), this::live));
            case "get_vod_streams":
                return json(200, items("vod.json", "streams", q.get("category_id"), this::vod));
            case "get_series":
                return json(200, items("series.json", "series", q.get("category_id"), this::series));
            case "get_vod_info":
                return json(200, vodInfo(q.get("vod_id")));
            case "get_series_info":
                return json(200, seriesInfo(q.get("series_id")));
            case "get_simple_data_table":
            case "get_short_epg":
                return json(200, epg(q.get("stream_id"), action.equals("get_short_epg"), q.get("limit")));
            default:
                return json(400, obj("error", "unknown action " + action));
        }
    }

    private Map<String, Object> login(Map<String, Object> a, String status) throws IOException {
        Map<String, Object> srv = map(accounts().get("server"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(zone());
        Map<String, Object> user = obj("username", a.get("username"), "password", a.get("password"), "message", "",
                "auth", 1, "status", status, "exp_date", str(a, "exp_date"), "is_trial", str(a, "is_trial"),
                "active_cons", str(a, "active_cons"), "created_at", str(a, "created_at"),
                "max_connections", str(a, "max_connections"), "allowed_output_formats", a.get("allowed_output_formats"));
        Map<String, Object> info = obj("url", "127.0.0.1", "port", String.valueOf(server.port()),
                "https_port", str(srv, "https_port"), "server_protocol", "http", "rtmp_port", "0",
                "timezone", str(srv, "timezone"), "timestamp_now", now(), "time_now", f.format(new Date(now() * 1000)));
        return obj("user_info", user, "server_info", info);
    }

    private List<Object> categories(String file) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Object c : list(map(server.load(file)).get("categories"))) {
            out.add(obj("category_id", str(map(c), "category_id"), "category_name", str(map(c), "category_name"), "parent_id", 0));
        }
        return out;
    }

    interface Row {
        Map<String, Object> of(Map<String, Object> item, int num);
    }

    /** The file's items, numbered in data order, optionally only those of one category. */
    private List<Object> items(String file, String key, String categoryId, Row row) throws IOException {
        List<Object> out = new ArrayList<>();
        List<Object> all = list(map(server.load(file)).get(key));
        for (int i = 0; i < all.size(); i++) {
            Map<String, Object> it = map(all.get(i));
            if (categoryId == null || categoryId.isEmpty() || str(it, "category_id").equals(categoryId)) out.add(row.of(it, i + 1));
        }
        return out;
    }

    private String image(String name) {
        return server.baseUrl() + "/images/" + name + ".png";
    }

    private Map<String, Object> live(Map<String, Object> s, int num) {
        long id = num(s, "stream_id");
        return obj("num", num, "name", s.get("name"), "stream_type", "live", "stream_id", id,
                "stream_icon", image("live-" + id), "epg_channel_id", s.get("epg_channel_id"), "added", str(s, "added"),
                "category_id", str(s, "category_id"), "custom_sid", "", "tv_archive", num(s, "tv_archive"),
                "direct_source", "", "tv_archive_duration", num(s, "tv_archive_duration"));
    }

    /** Ratings go out as whole numbers: the app reads them only when they are integers. A value
     * that is not a number (as a panel may send) goes out as it is. */
    private static Object rating(Map<String, Object> m, double scale) {
        Object r = m.get("rating");
        return r instanceof Number ? Math.round(((Number) r).doubleValue() * scale) : r;
    }

    private Map<String, Object> vod(Map<String, Object> v, int num) {
        long id = num(v, "stream_id");
        return obj("num", num, "name", v.get("name"), "stream_type", "movie", "stream_id", id,
                "stream_icon", image("vod-" + id), "rating", rating(v, 1), "rating_5based", rating(v, 0.5),
                "added", str(v, "added"), "category_id", str(v, "category_id"),
                "container_extension", v.get("container_extension"), "custom_sid", "", "direct_source", "");
    }

    private Map<String, Object> series(Map<String, Object> s, int num) {
        long id = num(s, "series_id");
        return obj("num", num, "name", s.get("name"), "series_id", id, "cover", image("series-" + id),
                "plot", s.get("plot"), "cast", s.get("cast"), "director", s.get("director"), "genre", s.get("genre"),
                "releaseDate", s.get("release_date"), "last_modified", str(s, "last_modified"),
                "rating", rating(s, 1), "rating_5based", rating(s, 0.5),
                "backdrop_path", List.of(image("series-" + id + "-backdrop")), "youtube_trailer", s.get("youtube_trailer"),
                "episode_run_time", str(s, "episode_run_time"), "category_id", str(s, "category_id"));
    }

    private static String hms(long secs) {
        return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    private Map<String, Object> vodInfo(String vodId) throws IOException {
        Map<String, Object> v = find(map(server.load("vod.json")).get("streams"), "stream_id", String.valueOf(vodId));
        if (v == null) return obj("info", List.of(), "movie_data", List.of());
        long id = num(v, "stream_id"), secs = num(v, "duration_secs");
        Map<String, Object> info = obj("name", v.get("name"), "movie_image", image("vod-" + id),
                "backdrop_path", List.of(image("vod-" + id + "-backdrop")), "youtube_trailer", v.get("youtube_trailer"),
                "genre", v.get("genre"), "plot", v.get("plot"), "cast", v.get("cast"), "director", v.get("director"),
                "releasedate", v.get("release_date"), "duration_secs", secs, "duration", hms(secs),
                "rating", str(v, "rating"));
        Map<String, Object> data = obj("stream_id", id, "name", v.get("name"), "added", str(v, "added"),
                "category_id", str(v, "category_id"), "container_extension", v.get("container_extension"),
                "custom_sid", "", "direct_source", "");
        return obj("info", info, "movie_data", data);
    }

    /** Seasons and episodes; an episode's id is series_id * 1000 + season * 100 + episode. */
    private Map<String, Object> seriesInfo(String seriesId) throws IOException {
        Map<String, Object> s = find(map(server.load("series.json")).get("series"), "series_id", String.valueOf(seriesId));
        if (s == null) return obj("seasons", List.of(), "info", List.of(), "episodes", List.of());
        long id = num(s, "series_id"), secs = num(s, "episode_run_time") * 60;
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        List<Object> data = list(s.get("seasons"));
        for (int n = 1; n <= data.size(); n++) {
            List<Object> titles = list(data.get(n - 1)), eps = new ArrayList<>();
            seasons.add(obj("air_date", s.get("release_date"), "episode_count", titles.size(), "id", id * 10 + n,
                    "name", "Season " + n, "overview", "", "season_number", n,
                    "cover", image("series-" + id + "-s" + n), "cover_big", image("series-" + id + "-s" + n + "-big")));
            for (int e = 1; e <= titles.size(); e++) {
                long epId = id * 1000 + n * 100 + e;
                eps.add(obj("id", String.valueOf(epId), "episode_num", e,
                        "title", String.format(Locale.US, "%s - S%02dE%02d - %s", s.get("name"), n, e, titles.get(e - 1)),
                        "container_extension", s.get("container_extension"),
                        "info", obj("movie_image", image("episode-" + epId), "plot", "", "duration_secs", secs,
                                "duration", hms(secs), "releasedate", s.get("release_date")),
                        "custom_sid", "", "added", str(s, "last_modified"), "season", n, "direct_source", ""));
            }
            episodes.put(String.valueOf(n), eps);
        }
        Map<String, Object> info = series(s, 0);
        info.remove("num");
        info.remove("series_id");
        return obj("seasons", seasons, "info", info, "episodes", episodes);
    }

    /**
     * Programmes of one channel: slots of slot_minutes aligned to the epoch, each showing the next
     * entry of the channel's show list. The full table spans the archive (at least a day) back and
     * a day ahead; the short guide starts at the current programme. Title and description are Base64;
     * has_archive is 1 for finished programmes inside the channel's archive.
     */
    private Map<String, Object> epg(String streamId, boolean shortEpg, String limit) throws IOException {
        Map<String, Object> ch = find(map(server.load("live.json")).get("streams"), "stream_id", String.valueOf(streamId));
        List<Object> out = new ArrayList<>();
        if (ch == null) return obj("epg_listings", out);
        long now = now(), slot = num(ch, "slot_minutes") * 60, id = num(ch, "stream_id");
        long days = num(ch, "tv_archive_duration"), archiveFrom = now - days * 86400;
        long from = shortEpg ? now : now - Math.max(days, 1) * 86400, to = now + (shortEpg ? 2 : 1) * 86400;
        int max = shortEpg ? (limit == null || limit.isEmpty() ? 4 : Integer.parseInt(limit)) : Integer.MAX_VALUE;
        List<Object> shows = list(ch.get("shows"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(zone());
        Base64.Encoder b64 = Base64.getEncoder();
        for (long k = from / slot; k * slot < to && out.size() < max; k++) {
            long start = k * slot, end = start + slot;
            List<Object> show = list(shows.get((int) Math.floorMod(k + id, (long) shows.size())));
            out.add(obj("id", String.valueOf(id * 100000 + k % 100000), "epg_id", "1",
                    "title", b64.encodeToString(utf8(String.valueOf(show.get(0)))), "lang", "en",
                    "start", f.format(new Date(start * 1000)), "end", f.format(new Date(end * 1000)),
                    "description", b64.encodeToString(utf8(String.valueOf(show.get(1)))),
                    "channel_id", ch.get("epg_channel_id"), "start_timestamp", String.valueOf(start),
                    "stop_timestamp", String.valueOf(end), "now_playing", start <= now && now < end ? 1 : 0,
                    "has_archive", num(ch, "tv_archive") == 1 && end <= now && start >= archiveFrom ? 1 : 0));
        }
        return obj("epg_listings", out);
    }
}
