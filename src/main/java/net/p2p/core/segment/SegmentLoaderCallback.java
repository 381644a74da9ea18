package net.p2p.core.segment;

/** Result of loading a segment over HTTP or from a peer. */
public interface SegmentLoaderCallback {
    void onFailure(String identifier, boolean flag);

    void onResponse(byte[] data, String contentType);
}
