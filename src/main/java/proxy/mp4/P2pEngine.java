package proxy.mp4;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.orhanobut.logger.AndroidLogAdapter;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.p2p.core.engine.P2pEngineConfig;
import net.p2p.core.engine.PeerSettings;
import net.p2p.core.segment.HttpLoader;
import net.p2p.core.segment.SegmentIdGenerator;
import net.p2p.core.stream.HlsProxy;
import net.p2p.core.util.TaskExecutor;
import p2p.proxy.core.config.P2pListener;
import p2p.proxy.core.tracker.Tracker;
import p2p.util.log.Logger;

/**
 * The P2P engine as the app uses it. parseStreamUrl turns an HLS or MP4 URL into the URL of the
 * local proxy that loads it; without init or with P2P off it returns the URL as given.
 */
public class P2pEngine {
    private static P2pEngine instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private P2pEngineConfig config;
    private volatile P2pListener listener;
    private volatile Tracker tracker;
    private HlsProxy hlsProxy;
    private final AtomicLong httpDownloaded = new AtomicLong();

    /** Hands the engine's statistics to the app's listener on the main thread. */
    private final P2pListener dispatcher = new P2pListener() {
        @Override
        public void onServerConnected(final boolean connected) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    P2pListener l = listener;
                    if (l != null) l.onServerConnected(connected);
                }
            });
        }

        @Override
        public void onPeers(final List<String> peers) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    P2pListener l = listener;
                    if (l != null) l.onPeers(peers);
                }
            });
        }

        /** The app keeps what it hears as its HTTP total, so the running total is reported. */
        @Override
        public void onHttpDownloaded(long bytes) {
            final long total = httpDownloaded.addAndGet(bytes);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    P2pListener l = listener;
                    if (l != null) l.onHttpDownloaded(total);
                }
            });
        }
    };

    /** Once per process; with P2P on it starts the local server. */
    public static void init(Context context, String token, P2pEngineConfig config) {
        P2pEngine engine = getInstance();
        if (engine.config != null) {
            return;
        }
        engine.config = config;
        config.setToken(token);
        config.setCacheDir(new File(context.getCacheDir(), "p2p"));
        final int priority = config.isLogEnabled() ? config.getLogLevel().priority() : Log.ASSERT + 1;
        Logger.setLevel(priority);
        if (config.isLogEnabled()) {
            com.orhanobut.logger.Logger.addLogAdapter(new AndroidLogAdapter() {
                @Override
                public boolean isLoggable(int p, String tag) {
                    return p >= priority;
                }
            });
        }
        HttpLoader.timeoutMs = config.getDownloadTimeout();
        if (!config.isP2pEnabled()) {
            Logger.info("P2P is disabled");
            return;
        }
        Mp4Proxy proxy = Mp4Proxy.init(token, config);
        proxy.setListener(engine.dispatcher);
        if (proxy.startServer(context) > 0) {
            engine.hlsProxy = new HlsProxy(config, new PeerSettings(engine.dispatcher), new File(config.getCacheDir(), "hls"), proxy.localServer.getPort());
            proxy.localServer.setHandler(engine.hlsProxy);
        }
    }

    public static synchronized P2pEngine getInstance() {
        if (instance == null) {
            instance = new P2pEngine();
        }
        return instance;
    }

    /** The listener that receives the statistics; a later call replaces an earlier one. */
    public void setListener(P2pListener listener) {
        this.listener = listener;
    }

    /** Whether the engine is connected to the signal/tracker service. */
    public boolean isConnected() {
        Tracker t = tracker;
        return t != null && t.isConnected() || Mp4Proxy.instance != null && Mp4Proxy.instance.isConnected();
    }

    public void setSegmentIdGenerator(SegmentIdGenerator generator) {
        if (hlsProxy != null) {
            hlsProxy.setIdGenerator(generator);
        }
    }

    /** The URL to play for url; videoId names the stream's P2P channel. */
    public String parseStreamUrl(String url, String videoId) {
        String path = Uri.parse(url).getPath();
        if (hlsProxy == null || path == null) {
            return url;
        }
        if (path.endsWith(".m3u8")) {
            String local = hlsProxy.getProxyUrl(url);
            joinChannel(config.getChannelIdPrefix() + videoId);
            return local;
        }
        if (path.endsWith(".mp4")) {
            try {
                return Mp4Proxy.getInstance().getProxyUrl(new URL(url), videoId);
            } catch (Exception ex) {
                Logger.warn("mp4 proxy failed for " + url + ": " + ex);
            }
        }
        return url;
    }

    private void joinChannel(String channelId) {
        Tracker old = tracker;
        if (old != null) {
            old.stop();
        }
        final Tracker t = new Tracker(channelId, config.getAnnounce(), config, dispatcher, ClientType.DEFAULT.toString(), "hls");
        tracker = t;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                t.start();
            }
        });
    }
}
