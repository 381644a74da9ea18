package p2p.proxy.core.info;

/** What a probe of a source found: its length in bytes and content type. */
public class SourceInfo {
    public final String url;
    public final long length;
    public final String contentType;
    public final boolean valid;

    public SourceInfo(String url, long length, String contentType, boolean valid) {
        this.url = url;
        this.length = length;
        this.contentType = contentType;
        this.valid = valid;
    }
}
