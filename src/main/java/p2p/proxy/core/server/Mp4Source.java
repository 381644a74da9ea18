/*
 * Represents an MP4 at an origin URL whose length and content type come from the SourceInfo set on
 * it. readChunk returns fixed-size chunks from its Storage, or fetches a missing one with a Range
 * GET and stores it. LocalServer.serveMp4 uses these chunks to stream any byte range. getVideoId
 * is the URL without its query.
 */
package p2p.proxy.core.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import net.p2p.core.segment.HttpLoader;
import p2p.proxy.core.common.Source;
import p2p.proxy.core.common.headers.HeaderInjector;
import p2p.proxy.core.common.storage.Storage;
import p2p.proxy.core.config.Config;
import p2p.proxy.core.info.SourceInfo;
import p2p.proxy.core.tracker.Tracker;

/** An MP4 file at an origin URL, read in chunks through its storage. */
public class Mp4Source implements Source {
    /**
     * 524288 bytes; chunk i covers bytes i*CHUNK up to (i+1)*CHUNK-1.
     */
    public static final int CHUNK = 512 * 1024;
    private final String url;
    private final Storage storage;
    private final HeaderInjector headerInjector;
    private final Config config;
    private volatile SourceInfo info;
    private volatile Tracker tracker;

    public Mp4Source(String url, Storage storage, HeaderInjector headerInjector, Config config) {
        this.url = url;
        this.storage = storage;
        this.headerInjector = headerInjector;
        this.config = config;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        Map<String, String> h = headerInjector.getHeaders(url);
        // A fresh map, so readChunk can add Range without changing the injector's map, which for
        // EmptyHeaderInjector is immutable.
        return h == null ? new HashMap<String, String>() : new HashMap<>(h);
    }

    /** Bytes, or -1 before the info is fetched. */
    public long length() {
        return info == null ? -1 : info.length;
    }

    public SourceInfo getSourceInfo() {
        return info;
    }

    public void setSourceInfo(SourceInfo info) {
        this.info = info;
    }

    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getVideoId() {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    /** The chunk at index (CHUNK bytes, the last one shorter), from storage or by a Range GET. */
    public byte[] readChunk(long index) throws IOException {
        byte[] chunk = storage.get(index);
        if (chunk != null) {
            return chunk;
        }
        long from = index * CHUNK;
        // The last chunk is shorter: with length 1200000, chunk 2 starts at 1048576 and holds
        // 151424 bytes.
        int size = (int) Math.min(CHUNK, length() - from);
        Map<String, String> headers = getHeaders();
        headers.put("Range", "bytes=" + from + "-" + (from + size - 1));
        HttpURLConnection c = HttpLoader.open(url, headers);
        try {
            int code = c.getResponseCode();
            // A 200 is accepted only for chunk 0, where a full-body reply starts at byte 0 and
            // only the first size bytes are read.
            if (code != 206 && !(code == 200 && from == 0)) {
                throw new IOException("HTTP " + code + " for range of " + url);
            }
            chunk = new byte[size];
            int off = 0;
            try (InputStream in = c.getInputStream()) {
                int n;
                // Reads until the chunk is full or the stream ends. A short read throws and
                // nothing is stored.
                while (off < size && (n = in.read(chunk, off, size - off)) > 0) {
                    off += n;
                }
            }
            if (off < size) {
                throw new IOException("short read of " + url);
            }
        } finally {
            c.disconnect();
        }
        // Only complete chunks reach storage.
        storage.put(index, chunk);
        return chunk;
    }

    @Override
    public String toString() {
        return url + " (" + length() + " bytes, " + (info == null ? null : info.contentType) + ")";
    }
}
