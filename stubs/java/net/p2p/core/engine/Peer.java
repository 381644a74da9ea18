// Stand-in for a remote P2P peer reached over a data channel (a remote host): plain stand-in. The
// tracker stand-in announces none, and a request to one fails at once so the load turns to HTTP.
package net.p2p.core.engine;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Collections;

import net.p2p.core.segment.SegmentLoaderCallback;

public class Peer {
    public final String peerId;
    public volatile boolean connected;
    private final Set<Long> sns = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    public Peer(String peerId) {
        this.peerId = peerId;
    }

    public boolean hasSn(long sn) {
        return sns.contains(sn);
    }

    public void addSn(long sn) {
        sns.add(sn);
    }

    public Iterable<Long> getSns() {
        return sns;
    }

    public void sendHave(long sn) {
    }

    public void requestPrefetch(long sn, boolean urgent) {
    }

    public void requestSegment(String segId, long sn, SegmentLoaderCallback callback, int timeoutMs) {
        callback.onFailure(segId, false);
    }

    public byte[] getPartialData() {
        return new byte[0];
    }

    /** The sn being received, or -1. */
    public long getLoadingSn() {
        return -1;
    }

    public void close() {
        connected = false;
    }
}
