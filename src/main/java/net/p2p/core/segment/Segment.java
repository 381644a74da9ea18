/*
 * Holds a segment's fixed id, sequence number and URL, plus the body, content type and failure
 * flag that a loader fills in later.
 */
package net.p2p.core.segment;

/** One HLS media segment: its id, sequence number and URL, and once loaded its bytes. */
public class Segment {
    private final String segId;
    private final long sn;
    private final String url;
    /**
     * The three mutable fields are volatile so a value written on a loader thread is seen by
     * readers on other threads; the buffer stays null until set.
     */
    private volatile byte[] buffer;
    private volatile String contentType;
    private volatile boolean loadFailed;

    public Segment(String segId, long sn, String url) {
        this.segId = segId;
        this.sn = sn;
        this.url = url;
    }

    public String getSegId() {
        return segId;
    }

    public long getSn() {
        return sn;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
    }
}
