package net.p2p.core.engine;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import net.p2p.core.piece.Piece;
import net.p2p.core.segment.Segment;

/**
 * Base of the engine's schedulers: the main-thread handler, the peer pool, the config and the lock
 * that guards the segment cache. A subclass decides where each segment comes from.
 */
public abstract class BaseScheduler {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PeerPool peerPool = new PeerPool();
    public final Object cacheLock = new Object();
    public final P2pConfig config;
    public final PeerSettings settings;

    public BaseScheduler(P2pConfig config, PeerSettings settings) {
        this.config = config;
        this.settings = settings;
    }

    /** Peers are asked only when P2P is on and at least one peer is in the pool. */
    public boolean isP2pAvailable() {
        return config.isP2pEnabled() && peerPool.getPeerCount() > 0;
    }

    public void addHttpDownloaded(long bytes) {
        if (settings.getListener() != null) {
            settings.getListener().onHttpDownloaded(bytes);
        }
    }

    public void destroy() {
        for (Peer p : peerPool.getAllPeers()) {
            p.close();
        }
    }

    public void removePeer(Peer p) {
        peerPool.remove(p);
    }

    public abstract Piece loadPiece(Piece piece, Map<String, String> headers);

    public abstract void loadSegment(Segment segment, Map<String, String> headers);
}
