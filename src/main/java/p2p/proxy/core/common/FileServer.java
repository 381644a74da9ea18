package p2p.proxy.core.common;

/** A local server that serves files to the player. */
public interface FileServer {
    /** Forgets the sources it serves. */
    void reset();
}
