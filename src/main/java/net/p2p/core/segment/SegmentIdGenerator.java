package net.p2p.core.segment;

/** Names HLS segments: the id under which a segment is cached and shared. */
public interface SegmentIdGenerator {
    String getSegmentId(long sn, String url);
}
