package p2p.proxy.core.common;

/** A media source the local server proxies. */
public interface Source {
    /** The id peers share the source under. */
    String getVideoId();
}
