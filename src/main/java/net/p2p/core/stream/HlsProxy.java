/*
 * Rewrites HLS playlists so that every segment and sub-playlist URI points at a local URL, and
 * serves those local URLs. Each local URL carries the current generation, the segment's sequence
 * number and the absolute origin URL in URL-safe Base64. handle() decodes such a path and then
 * either fetches and rewrites the playlist again or loads the segment through the peer scheduler.
 * getProxyUrl stops the old scheduler and bumps the generation whenever the stream URL changes, so
 * URLs from an earlier stream get 404. rewrite calls scheduler() only after it has set
 * StreamInfo's live flag and last sequence number.
 */
package net.p2p.core.stream;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hls.peer.scheduler.PeerScheduler;
import net.p2p.core.engine.P2pConfig;
import net.p2p.core.engine.PeerSettings;
import net.p2p.core.predictor.HlsPredictor;
import net.p2p.core.segment.HttpLoader;
import net.p2p.core.segment.Segment;
import net.p2p.core.segment.SegmentIdGenerator;
import p2p.proxy.core.server.LocalServer;

/**
 * The local HLS proxy. Playlists are fetched from the origin with their URIs pointed at this
 * proxy; each segment request goes through the scheduler (cache, then peers, then HTTP) and is
 * answered with the segment's bytes as loaded.
 */
public class HlsProxy implements LocalServer.Handler {
    /**
     * Captures the quoted value of a URI attribute, as on key, map or media tags; a value that
     * contains a quote mark ends the match early.
     */
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]*)\"");
    /**
     * localUrl encodes and handle decodes with the same flags, so the origin URL fits in one path
     * segment with no '/', '+', '=' or line breaks.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private final P2pConfig config;
    private final PeerSettings settings;
    private final File cacheDir;
    private final int port;
    private volatile SegmentIdGenerator idGenerator;
    /**
     * Guarded by the synchronized methods; it stays null between stop() and the next media
     * playlist or segment request.
     */
    private PeerScheduler scheduler;
    /**
     * The origin URL last passed to getProxyUrl. stop() clears it, so the next getProxyUrl always
     * starts a new generation.
     */
    private String stream;
    /** Counts the streams played; requests left over from an earlier stream are refused. */
    private volatile int generation;

    public HlsProxy(P2pConfig config, PeerSettings settings, File cacheDir, int port) {
        this.config = config;
        this.settings = settings;
        this.cacheDir = cacheDir;
        this.port = port;
    }

    public void setIdGenerator(SegmentIdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    /** The local URL that plays url; another stream than the last one gets a new scheduler. */
    public synchronized String getProxyUrl(String url) {
        // When the URL changes, or after stop(), the generation is bumped. For example, a URL
        // built with generation 3 gets 404 once the generation is 4.
        if (!url.equals(stream)) {
            stop();
            stream = url;
            generation++;
        }
        return localUrl("pl", 0, url);
    }

    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.destroy();
            scheduler = null;
        }
        // The range flag belongs to the old stream, so it is cleared before the next stream
        // starts.
        StreamInfo.setRangeSupported(false);
        stream = null;
    }

    /** The scheduler of the current stream, made once its playlist has filled StreamInfo. */
    private synchronized PeerScheduler scheduler() {
        if (scheduler == null) {
            StreamInfo.setCacheDir(cacheDir);
            scheduler = new PeerScheduler(config, settings);
        }
        return scheduler;
    }

    @Override
    public void handle(String path, Map<String, String> originHeaders, OutputStream out) throws IOException {
        // /hls/<pl|seg>/<generation>/<sn>/<origin url, base64>/<file name>
        String[] parts = path.split("/");
        // For example, "/hls/seg/2/102/<b64>/a.ts" splits into seven parts, with an empty string
        // first. Paths that are too short, not under hls, or from another generation get an empty
        // 404.
        if (parts.length < 7 || !"hls".equals(parts[1]) || !String.valueOf(generation).equals(parts[3])) {
            LocalServer.respond(out, 404, "text/plain", new byte[0]);
            return;
        }
        String origin = new String(Base64.decode(parts[5], FLAGS), StandardCharsets.UTF_8);
        if ("pl".equals(parts[2])) {
            servePlaylist(origin, originHeaders, out);
        } else {
            // Any kind other than "pl" is served as a segment. The sequence number is only read
            // here; for playlists it is always 0.
            serveSegment(Long.parseLong(parts[4]), origin, originHeaders, out);
        }
    }

    private void servePlaylist(String origin, Map<String, String> originHeaders, OutputStream out) throws IOException {
        HttpURLConnection c = HttpLoader.open(origin, originHeaders);
        try {
            int code = c.getResponseCode();
            // A non-2xx status from the origin is passed on to the player with an empty body.
            if (code / 100 != 2) {
                LocalServer.respond(out, code, "text/plain", new byte[0]);
                return;
            }
            String text = new String(HttpLoader.readAll(c.getInputStream()), StandardCharsets.UTF_8);
            // After getResponseCode, getURL is the final URL after any redirects, so relative URIs
            // resolve against the place that actually served the playlist.
            LocalServer.respond(out, 200, "application/vnd.apple.mpegurl", rewrite(text, c.getURL()).getBytes(StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    private String rewrite(String text, URL base) throws IOException {
        // A playlist with any variant tag is treated as a master playlist, and each of its URI
        // lines becomes another "pl" URL.
        boolean master = text.contains("#EXT-X-STREAM-INF");
        long sequence = 0;
        int index = 0;
        float duration = 0;
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String t = line.trim();
            if (t.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // 22 is the length of "#EXT-X-MEDIA-SEQUENCE:".
                sequence = Long.parseLong(t.substring(22).trim());
            } else if (t.startsWith("#EXTINF:")) {
                // "#EXTINF:6.006,title" gives 6.006. The value holds until the next URI line uses
                // it.
                duration = Float.parseFloat(t.substring(8).split(",")[0].trim());
            }
            // Tag lines are kept, but their URI attributes become absolute origin URLs, so the
            // player fetches those directly and not through the proxy.
            if (t.startsWith("#")) {
                // keys, init sections and renditions stay at the origin, as absolute URLs
                Matcher m = URI_ATTR.matcher(t);
                StringBuffer attrs = new StringBuffer();
                while (m.find()) {
                    m.appendReplacement(attrs, Matcher.quoteReplacement("URI=\"" + new URL(base, m.group(1)) + "\""));
                }
                sb.append(m.appendTail(attrs));
            } else if (!t.isEmpty()) {
                String absolute = new URL(base, t).toString();
                if (master) {
                    sb.append(localUrl("pl", 0, absolute));
                } else {
                    // The sequence number is the media sequence plus the segment's position. With
                    // sequence 100, the third URI (index 2) gets sn 102.
                    long sn = sequence + index++;
                    HlsPredictor.getInstance().setDuration(sn, duration);
                    sb.append(localUrl("seg", sn, absolute));
                }
            }
            sb.append('\n');
        }
        if (!master) {
            // A media playlist without an end-list tag counts as live.
            StreamInfo.setLive(!text.contains("#EXT-X-ENDLIST"));
            // With sequence 100 and five segments this gives 104. A playlist with no segments
            // gives 99.
            StreamInfo.setLastSn(sequence + index - 1);
            scheduler();
        }
        return sb.toString();
    }

    private void serveSegment(long sn, String origin, Map<String, String> originHeaders, OutputStream out) throws IOException {
        SegmentIdGenerator generator = idGenerator;
        // Without a generator, the id is the origin URL without its query, so the same file under
        // different query tokens shares one id.
        String segId = generator != null ? generator.getSegmentId(sn, origin) : origin.split("\\?")[0];
        Segment segment = new Segment(segId, sn, origin);
        // The monitor is held until wait(), so the loader's notify cannot come before it.
        synchronized (segment) {
            // The wait is bounded: with a download timeout of 10000 ms it lasts at most 25000 ms.
            // An interrupt ends it early and is re-asserted on the thread.
            scheduler().loadSegment(segment, originHeaders);
            try {
                segment.wait(config.getDownloadTimeout() * 2L + 5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] data = segment.getBuffer();
        // A buffer that is still null after the wait, whether from timeout or interruption, is
        // answered with 502.
        if (data == null) {
            LocalServer.respond(out, 502, "text/plain", new byte[0]);
            return;
        }
        // The predictor is told only about segments that were actually served.
        HlsPredictor.getInstance().onSegmentLoaded(sn);
        LocalServer.respond(out, 200, segment.getContentType() != null ? segment.getContentType() : "video/mp2t", data);
    }

    private String localUrl(String kind, long sn, String origin) {
        String name = origin.split("\\?")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        // The generation is read at call time, so the URLs of a rewritten playlist carry the
        // generation that is current when it is rewritten.
        return "http://127.0.0.1:" + port + "/hls/" + kind + "/" + generation + "/" + sn + "/"
                + Base64.encodeToString(origin.getBytes(StandardCharsets.UTF_8), FLAGS) + "/" + (name.isEmpty() ? "index" : name);
    }
}
