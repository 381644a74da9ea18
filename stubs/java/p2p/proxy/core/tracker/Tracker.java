// Stand-in for the P2P tracker and signal service (a remote host): plain stand-in. It accepts the
// announce at once and has no peers for any source, so every load goes over HTTP.
package p2p.proxy.core.tracker;

import java.util.ArrayList;

import p2p.proxy.core.config.Config;
import p2p.proxy.core.config.P2pListener;

public class Tracker {
    private final String trackerUrl;
    private volatile P2pListener listener;
    private volatile boolean connected;

    public Tracker(String sourceKey, String trackerUrl, Config config, P2pListener listener, String clientType, String type) {
        this.trackerUrl = trackerUrl;
        this.listener = listener;
    }

    public void start() {
        connected = true;
        P2pListener l = listener;
        if (l != null) {
            l.onServerConnected(true);
            l.onPeers(new ArrayList<String>());
        }
    }

    public void stop() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setListener(P2pListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "Tracker " + trackerUrl;
    }
}
