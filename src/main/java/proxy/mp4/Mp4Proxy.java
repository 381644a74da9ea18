/*
 * Serves an MP4 URL through a local server and attaches a p2p tracker to each proxied source.
 * startServer must succeed before getProxyUrl, which otherwise returns the original URL.
 * getProxyUrl fetches content info on the task executor while the caller waits, caches it, gets
 * the proxy URL from the local server, and then builds the tracker asynchronously in TrackerTask.
 * The running flag, localServer and the single tracker field are shared, and stopP2p and
 * TrackerTask lock the same instance so a tracker is stopped before it is replaced.
 */
package proxy.mp4;

import android.content.Context;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import p2p.proxy.core.common.ProxyException;
import p2p.proxy.core.common.Source;
import p2p.proxy.core.common.headers.EmptyHeaderInjector;
import p2p.proxy.core.common.headers.HeaderInjector;
import p2p.proxy.core.common.storage.StorageFactory;
import p2p.proxy.core.config.Config;
import p2p.proxy.core.config.P2pListener;
import p2p.proxy.core.info.SourceInfoCache;
import p2p.proxy.core.server.LocalServer;
import p2p.proxy.core.server.Mp4Source;
import p2p.proxy.core.tracker.Tracker;
import net.p2p.core.util.TaskExecutor;
import p2p.proxy.core.util.UrlBuilder;
import p2p.util.log.Logger;

public class Mp4Proxy implements Proxy {

    public static Mp4Proxy instance;

    /**
     * Set only after the local server is built, and cleared by stopServer or a failed start;
     * restartP2p and getProxyUrl check it.
     */
    public boolean running;

    public final String sourceKey;

    public Config config;

    public P2pListener listener;

    public LocalServer localServer;

    public volatile Tracker tracker;


    public Mp4Proxy(String sourceKey, Config config) {
        new CopyOnWriteArrayList<>();
        this.sourceKey = sourceKey;
        this.config = config;
    }

    public static Mp4Proxy getInstance() {
        if (instance == null) {
            Logger.error("Mp4Proxy is not initialized!");
        }
        return instance;
    }

    public static Mp4Proxy init(String sourceKey, Config config) {
        if (instance != null) {
            return instance;
        }

        return instance = new Mp4Proxy(sourceKey, config);
    }

    @Override
    public boolean restartP2p(final Context context, final URL url) {
        // With no running server there is nothing to reset, so the call reports false.
        if (!running) {
            return false;
        } else {
            stopP2p();
            localServer.reset();
        }

        return true;
    }

    public void setListener(P2pListener l) {
        // Stored first so that a tracker created after this call, through createTracker, gets the
        // same listener.
        this.listener = l;
        if (tracker != null) tracker.setListener(l);
    }

    public String getType() {
        return "mp4";
    }

    public String getProxyUrl(URL url, String key) throws InterruptedException, ProxyException {
        // Returning the original URL lets playback go direct when the proxy is not serving.
        if (!running || localServer == null) {
            Logger.debug("Mp4Proxy local server is not running");
            return url.toString();
        }
        // Drops the previous source's tracker before the new source is set up.
        stopP2p();
        HeaderInjector headers = new HeaderInjector() {
            @Override
            public Map<String, String> getHeaders(String source) {
                return config.getHeaders();
            }
        };
        final Mp4Source source = new Mp4Source(url.toString(), StorageFactory.create(), headers, config);

        // wait until the content info has been fetched
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(new FetchContentInfoTask(latch, source));
        // Blocks the calling thread until the fetch task counts the latch down; if that never
        // happens, this waits until interrupted.
        latch.await();

        // A zero or negative length, or info not marked valid, aborts with ProxyException before
        // anything is cached or tracked.
        if (source.length() <= 0 || !source.getSourceInfo().valid) {
            Logger.warn("source " + source + " fetch content info failed");
            throw new ProxyException("source " + source + " fetch content info failed");
        }

        Logger.info("source content info: " + source.toString());

        SourceInfoCache.put(source.getSourceInfo());


        String proxyUrl = localServer.getProxyUrl(url.toString(), source);
        // The tracker is created on the executor, so the proxy URL returns without waiting for it.
        TaskExecutor.getInstance().execute(new TrackerTask(source, key));
        return proxyUrl;
    }

    @Override
    public boolean isConnected() {
        if (tracker == null) return false;
        return tracker.isConnected();
    }

    public final class TrackerTask implements Runnable {

        public final Source source;

        public final String key;

        public TrackerTask(Source source, String key) {
            this.source = source;
            this.key = key;
        }

        @Override
        public void run() {
            if (source instanceof Mp4Source) {
                // Each task replaces the shared tracker field; a null result leaves p2p off for
                // this source.
                // A tracker an earlier task set after getProxyUrl's stopP2p is stopped first.
                // Stop, create and assign are one step, so overlapping tasks take turns.
                synchronized (Mp4Proxy.this) {
                    stopP2p();
                    tracker = createTracker(source.getVideoId(), key);
                    ((Mp4Source) source).setTracker(tracker);
                }
            }
        }
    }

    /**
     * Returns null when building the tracker URL throws or yields null; otherwise the tracker is
     * started before it is returned.
     */
    public final Tracker createTracker( String videoId, String userKey) {
        Logger.info("Init tracker");
        String url;
        try {
            url = UrlBuilder.buildTrackerUrl(videoId, config.getAnnounce(), "v3", userKey, config.getToken(), config.getSignature());
        } catch (Exception e) {
            e.printStackTrace(); return null;
        }
        if (url == null) return null;
        Tracker controller = new Tracker(
                sourceKey,
                url,
                config,
                listener,
                ClientType.DEFAULT.toString(),
                getType()
        );
        controller.start();
        return controller;
    }

    public void stopServer() {
        stopP2p();
        if (running && localServer != null) {
            localServer.shutdown();
            running = false;
        }
    }

    public int startServer(final Context context) {
        // Shuts down any earlier server and tracker, so calling startServer again replaces the
        // previous server.
        stopServer();
        int port = config.getPort();
        // A negative configured port leaves the server off and returns 0, the same result as a
        // failed build.
        if (port < 0) {
            running = false;
            return 0;
        }
        LocalServer.Builder builder = new LocalServer.Builder(context);
        builder.cacheDir(config.getCacheDir());
        builder.port(config.getPort());
        // The injector reads config.getHeaders() on each call rather than copying the map now.
        if (config.getHeaders() != null) {
            builder.headerInjector(new HeaderInjector() {
                @Override
                public Map<String, String> getHeaders(String source) {
                    return config.getHeaders();
                }
            });
        } else {
            builder.headerInjector(new EmptyHeaderInjector());
        }

        try {
            localServer = builder.build(config);
            running = true;
        } catch (Exception e) {
            e.printStackTrace();
            running = false;
        }

        // Returns the port the built server reports rather than the configured value.
        return running ? localServer.getPort() : 0;
    }

    /**
     * Locks the same monitor as TrackerTask's swap, so stopping and replacing the tracker never
     * interleave.
     */
    public synchronized void stopP2p() {
        if (tracker != null) {
            Logger.info("Mp4Proxy stop p2p");
            tracker.stop();
            tracker = null;
        }
    }

}
