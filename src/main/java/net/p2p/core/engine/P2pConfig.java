package net.p2p.core.engine;

import p2p.proxy.core.config.Config;

/**
 * The HLS engine's settings on top of the proxy's: P2P switch, cache limits, timeouts and the
 * player interactor. The app builds it as P2pEngineConfig.
 */
public class P2pConfig extends Config {
    protected boolean p2pEnabled = true;
    protected long diskCacheLimit = 512L * 1024 * 1024;
    protected int memoryCacheLimit = 32 * 1024 * 1024;
    protected int downloadTimeout = 15000;
    protected int maxPeerConnections = 30;
    protected PlayerInteractor playerInteractor;

    public boolean isP2pEnabled() {
        return p2pEnabled;
    }

    /** Bytes of VOD segments kept on disk. */
    public long getDiskCacheLimit() {
        return diskCacheLimit;
    }

    /** Bytes of segments kept in memory. */
    public int getMemoryCacheLimit() {
        return memoryCacheLimit;
    }

    /** In ms. */
    public int getDownloadTimeout() {
        return downloadTimeout;
    }

    public int getMaxPeerConnections() {
        return maxPeerConnections;
    }

    public PlayerInteractor getPlayerInteractor() {
        return playerInteractor;
    }
}
