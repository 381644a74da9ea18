/*
 * Keeps one process-wide proxy instance. It passes restart requests to a file server and listener
 * and connection calls to a tracker, but only when those public fields have been set. While a
 * field is null, the call does nothing or reports false.
 */
package proxy.mp4;

import android.content.Context;

import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import p2p.proxy.core.common.FileServer;
import p2p.proxy.core.config.Config;
import p2p.proxy.core.config.P2pListener;
import p2p.proxy.core.tracker.Tracker;
import p2p.util.log.Logger;

public class FileProxy implements Proxy {

    public static FileProxy instance;

    public FileServer server;

    public volatile Tracker tracker;

    public FileProxy(final Context context, final String key, Config cfg) {
        new CopyOnWriteArrayList<>();
    }


    /**
     * Logs an error but still returns null when initialize has not run yet.
     */
    public static FileProxy getInstance() {
        if (instance == null) {
            Logger.error("Mp4Proxy is not initialized!");
        }
        return instance;
    }

    /**
     * The first call creates the instance; later calls return it and ignore their arguments.
     */
    public static FileProxy initialize(Context context, String key, Config cfg) {
        if (instance != null) {
            return instance;
        }

        return instance = new FileProxy(context, key, cfg);
    }

    @Override
    public boolean restartP2p(final Context context, final URL url) {
        Logger.warn("FileProxy restartP2p");
        if (server != null) {
            url.toString();
            server.reset();
            return true;
        }

        return false;
    }

    public void setListener(P2pListener l) {
        if (tracker != null) tracker.setListener(l);
    }

    @Override
    public boolean isConnected() {
        if (tracker == null) return false;
        return tracker.isConnected();
    }

}
