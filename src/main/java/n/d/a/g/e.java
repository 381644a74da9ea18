package n.d.a.g;

import java.util.List;

import p2p.proxy.core.config.P2pListener;

/** The P2P engine's statistics listener as the app implements it. */
public interface e extends P2pListener {
    /** onServerConnected */
    void a(boolean connected);

    /** onPeers */
    void b(List<String> peers);

    /** onHttpDownloaded, in bytes */
    void c(long bytes);

    @Override
    default void onServerConnected(boolean connected) {
        a(connected);
    }

    @Override
    default void onPeers(List<String> peers) {
        b(peers);
    }

    @Override
    default void onHttpDownloaded(long bytes) {
        c(bytes);
    }
}
