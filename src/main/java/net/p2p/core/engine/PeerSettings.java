package net.p2p.core.engine;

import p2p.proxy.core.config.P2pListener;

/** Per-stream settings handed to a scheduler: the listener that receives its statistics. */
public class PeerSettings {
    private final P2pListener listener;

    public PeerSettings(P2pListener listener) {
        this.listener = listener;
    }

    public P2pListener getListener() {
        return listener;
    }
}
