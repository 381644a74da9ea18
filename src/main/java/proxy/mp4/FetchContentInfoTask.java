/*
 * Fills in an MP4 source's length and content type before anything waits on them. It first looks
 * in SourceInfoCache; otherwise it sends a GET that asks for one byte and reads the total length
 * from whichever header the status code implies. Every outcome, failures included, ends with a
 * SourceInfo set on the source and the latch counted down once.
 */
package proxy.mp4;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.p2p.core.segment.HttpLoader;
import p2p.proxy.core.info.SourceInfo;
import p2p.proxy.core.info.SourceInfoCache;
import p2p.proxy.core.server.Mp4Source;

/**
 * Probes an MP4 source with a one-byte Range GET for its length and content type, then releases
 * the latch whatever happened.
 */
public class FetchContentInfoTask implements Runnable {
    /**
     * Shared with the thread that waits for the probe; run counts it down once, in its outer
     * finally.
     */
    public final CountDownLatch latch;
    public final Mp4Source source;

    public FetchContentInfoTask(CountDownLatch latch, Mp4Source source) {
        this.latch = latch;
        this.source = source;
    }

    @Override
    public void run() {
        String url = source.getUrl();
        try {
            SourceInfo cached = SourceInfoCache.get(url);
            if (cached != null) {
                source.setSourceInfo(cached);
                // Returning here still runs the outer finally, so a cache hit also releases the
                // latch.
                return;
            }
            Map<String, String> headers = source.getHeaders();
            // Asking for byte 0 only keeps the probe to one byte of body when the server honours
            // ranges.
            headers.put("Range", "bytes=0-0");
            HttpURLConnection c = HttpLoader.open(url, headers);
            long length = -1;
            try {
                int code = c.getResponseCode();
                // 206 means the range was honoured; the total follows the last slash, so "bytes
                // 0-0/1048576" gives 1048576.
                if (code == 206) {
                    String range = c.getHeaderField("Content-Range");
                    length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
                } else if (code == 200) {
                    length = Long.parseLong(c.getHeaderField("Content-Length"));
                }
                // Any other status leaves length at -1, and both -1 and 0 make the last argument
                // false.
                source.setSourceInfo(new SourceInfo(url, length, c.getContentType(), length > 0));
            } finally {
                // Runs even when parsing a header throws, before the outer catch records the
                // failure.
                c.disconnect();
            }
        } catch (Exception e) {
            // A missing or malformed header ends up here too, for example Long.parseLong on null,
            // and records an unknown length.
            source.setSourceInfo(new SourceInfo(url, -1, null, false));
        } finally {
            latch.countDown();
        }
    }
}
