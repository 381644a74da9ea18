/*
 * Fetches segments from the origin on a background executor and keeps each open connection in a
 * shared set so they can all be cut at once. load copies the headers, opens through open, accepts
 * only 2xx replies, reads the body with readAll and hands it on; an I/O error becomes onFailure
 * instead.
 */
package net.p2p.core.segment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.p2p.core.stream.StreamInfo;
import net.p2p.core.util.TaskExecutor;

/** Loads segments (and other engine requests) from the origin over HTTP. */
public class HttpLoader {
    /**
     * Concurrent set because loads add and remove from executor threads while cancelAll may run
     * elsewhere.
     */
    private static final Set<HttpURLConnection> active = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
    /** Connect and read timeout in ms; the engine sets it from its config. */
    public static int timeoutMs = 15000;

    /**
     * GETs segment.getUrl() with the headers (a Range among them too) on the executor and reports
     * the body and its Content-Type.
     */
    public static void load(final Segment segment, Map<String, String> headers, final SegmentLoaderCallback callback) {
        // Copied before the task is queued, so later changes to the caller's map do not reach the
        // request.
        final Map<String, String> requestHeaders = new HashMap<>(headers);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                byte[] data;
                String contentType;
                try {
                    c = open(segment.getUrl(), requestHeaders);
                    active.add(c);
                    // Integer division keeps the status class: 200 and 206 (a Range reply) give 2
                    // and pass, while 304 gives 3 and 404 gives 4 and fail.
                    if (c.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + c.getResponseCode());
                    }
                    if ("bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges"))) {
                        // Only ever set to true here; a reply without the header leaves the flag
                        // as it was.
                        StreamInfo.setRangeSupported(true);
                    }
                    contentType = c.getContentType();
                    data = readAll(c.getInputStream());
                } catch (IOException e) {
                    callback.onFailure(segment.getSegId(), false);
                    return;
                } finally {
                    if (c != null) {
                        active.remove(c);
                        c.disconnect();
                    }
                }
                // Called only after the connection is released; a failure has already returned, so
                // onFailure and onResponse never both fire for one load.
                callback.onResponse(data, contentType);
            }
        });
    }

    public static void cancelAll() {
        for (HttpURLConnection c : active) {
            c.disconnect();
        }
        active.clear();
    }

    public static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return c;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // Stops at end of stream (-1); try-with-resources closes the stream even when a read
            // throws.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
