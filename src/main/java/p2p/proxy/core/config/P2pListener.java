package p2p.proxy.core.config;

import java.util.List;

/** Statistics of the P2P engine. */
public interface P2pListener {
    void onServerConnected(boolean connected);

    void onPeers(List<String> peers);

    void onHttpDownloaded(long bytes);
}
