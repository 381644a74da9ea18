/*
 * A loopback HTTP server that answers one request per connection and always closes afterwards. The
 * constructor binds the socket and starts the accept loop on TaskExecutor, and each accepted
 * socket is served as its own task. Paths under /mp4/<id>/ look up a source registered by
 * getProxyUrl and stream it chunk by chunk, honoring a single byte range. Every other path goes to
 * the handler with origin headers from the injector, or gets a 404 when no handler is set.
 * respond() writes whole replies both for this class and for handlers.
 */
package p2p.proxy.core.server;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.p2p.core.util.TaskExecutor;
import p2p.proxy.core.common.FileServer;
import p2p.proxy.core.common.headers.HeaderInjector;
import p2p.proxy.core.config.Config;
import p2p.util.log.Logger;

/**
 * The HTTP server on 127.0.0.1 that the player reads from. It serves MP4 sources under /mp4/ with
 * Range support and hands every other path to its handler (the HLS proxy).
 */
public class LocalServer implements FileServer {

    /** Serves one GET for a path outside /mp4/. */
    public interface Handler {
        /**
         * The handler must write a complete response; serve() then flushes and closes the socket.
         */
        void handle(String path, Map<String, String> originHeaders, OutputStream out) throws IOException;
    }

    private final ServerSocket socket;
    private final File cacheDir;
    private final HeaderInjector headerInjector;
    /**
     * Maps ids from nextId (starting at 1 and never reused) to sources. reset() clears the map,
     * after which old /mp4/ URLs get 404.
     */
    private final Map<String, Mp4Source> sources = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private volatile Handler handler;

    private LocalServer(int port, File cacheDir, HeaderInjector headerInjector) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.cacheDir = cacheDir;
        this.headerInjector = headerInjector;
        // Connections are accepted from the moment of construction, so a request that arrives
        // before setHandler gets 404.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private File cacheDir;
        private int port;
        private HeaderInjector headerInjector;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder cacheDir(File dir) {
            this.cacheDir = dir;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder headerInjector(HeaderInjector injector) {
            this.headerInjector = injector;
            return this;
        }

        public LocalServer build(Config config) throws IOException {
            // The cache directory comes from the builder first, then the config, then the app's
            // cache directory.
            File dir = cacheDir != null ? cacheDir : config.getCacheDir() != null ? config.getCacheDir() : context.getCacheDir();
            // Port 0 lets the system pick a free port; getPort() reports the port actually bound.
            return new LocalServer(port, dir, headerInjector);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public File getCacheDir() {
        return cacheDir;
    }

    /** The local URL of an MP4 source; it keeps the origin's file name. */
    public String getProxyUrl(String originUrl, Mp4Source source) {
        // Every call registers a new id, even for a source that is already registered.
        String id = String.valueOf(nextId.incrementAndGet());
        sources.put(id, source);
        // The name is only cosmetic; serve() routes by the id segment alone.
        String name = source.getVideoId().substring(source.getVideoId().lastIndexOf('/') + 1);
        return "http://127.0.0.1:" + getPort() + "/mp4/" + id + "/" + name;
    }

    @Override
    public void reset() {
        sources.clear();
    }

    public void shutdown() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void acceptLoop() {
        // shutdown() closes the socket, which makes accept() throw and ends the loop. The isClosed
        // check keeps that expected exception out of the log.
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    Logger.warn("local server accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket client) {
        // Try-with-resources closes the socket after the single request, which matches the
        // "Connection: close" header that every reply sends.
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> requestHeaders = new HashMap<>();
            // Headers are read up to the blank line, or until readLine returns "" at end of
            // stream. Names are lower-cased so "Range" is found as "range", and a repeated header
            // keeps its last value.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    requestHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            String path = request.length > 1 ? request[1] : "/";
            // The query string is dropped before routing, so handlers never see it.
            if (path.indexOf('?') >= 0) {
                path = path.substring(0, path.indexOf('?'));
            }
            // HEAD only changes the MP4 path, where headers are sent without a body.
            boolean head = "HEAD".equals(request[0]);
            if (path.startsWith("/mp4/")) {
                // "/mp4/3/a.mp4" splits into "", "mp4", "3", "a.mp4", so the id is "3".
                Mp4Source source = sources.get(path.split("/")[2]);
                if (source == null) {
                    respond(out, 404, "text/plain", new byte[0]);
                } else {
                    serveMp4(source, requestHeaders.get("range"), out, head);
                }
            } else if (handler != null) {
                Map<String, String> originHeaders = new HashMap<>();
                // The injector gets the local path, not the origin URL.
                if (headerInjector != null && headerInjector.getHeaders(path) != null) {
                    originHeaders.putAll(headerInjector.getHeaders(path));
                }
                handler.handle(path, originHeaders, out);
            } else {
                respond(out, 404, "text/plain", new byte[0]);
            }
            out.flush();
        } catch (IOException e) {
            Logger.debug("local server connection ended: " + e);
        }
    }

    private void serveMp4(Mp4Source source, String range, OutputStream out, boolean head) throws IOException {
        long length = source.length();
        long start = 0;
        long end = length - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            // Only the first range of a list is used. The -1 limit keeps the empty end in "200-",
            // so bounds always has two parts.
            String[] bounds = range.substring(6).split(",")[0].split("-", -1);
            if (bounds[0].trim().isEmpty()) {
                // This is a suffix range: with length 1000, "bytes=-300" gives start 700 and end
                // 999.
                start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
            } else {
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                    // An end past the file is clamped: with length 1000, "bytes=200-5000" gives
                    // 200-999.
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
            }
            // For example, "bytes=1000-" with length 1000 gives start 1000 and end 999, which is
            // answered with 416.
            if (start > end) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                return;
            }
        }
        String type = source.getSourceInfo().contentType != null ? source.getSourceInfo().contentType : "video/mp4";
        // The reply is 206 whenever a "bytes=" Range header was present, even one covering the
        // whole file.
        StringBuilder header = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        header.append("Content-Type: ").append(type).append("\r\nAccept-Ranges: bytes\r\nContent-Length: ").append(end - start + 1).append("\r\n");
        if (partial) {
            header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
        }
        out.write(header.append("Connection: close\r\n\r\n").toString().getBytes("US-ASCII"));
        for (long pos = start; !head && pos <= end; ) {
            // With CHUNK 524288, pos 600000 reads chunk 1 at offset 75712. n stops at the chunk's
            // end or the range's end, whichever comes first.
            byte[] chunk = source.readChunk(pos / Mp4Source.CHUNK);
            int off = (int) (pos % Mp4Source.CHUNK);
            int n = (int) Math.min(chunk.length - off, end - pos + 1);
            out.write(chunk, off, n);
            pos += n;
        }
    }

    /** Writes a whole response and closes the exchange. */
    public static void respond(OutputStream out, int status, String contentType, byte[] body) throws IOException {
        // The status text is "OK" for any 2xx code and "Error" for everything else.
        String header = "HTTP/1.1 " + status + (status / 100 == 2 ? " OK" : " Error") + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes("US-ASCII"));
        out.write(body);
    }

    /**
     * Reads one byte at a time, drops CR, and stops at LF or end of stream. Each byte becomes a
     * char directly, so non-ASCII bytes are read as Latin-1.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
