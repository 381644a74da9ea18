package n.d.a.g;

import java.util.Map;

import p2p.util.log.LogLevel;
import net.p2p.core.engine.P2pConfig;

/** The P2P engine's config as the app builds it (builder {@link a}); the engine reads it as P2pConfig. */
public class d extends P2pConfig {
    protected boolean logEnabled;
    protected LogLevel logLevel = LogLevel.WARN;
    protected String channelIdPrefix = "";
    protected String tag;

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /** Put before a stream's id to name its P2P channel. */
    public String getChannelIdPrefix() {
        return channelIdPrefix;
    }

    public static class a {
        private final d config = new d();

        /** logEnabled */
        public a t(boolean logEnabled) {
            config.logEnabled = logEnabled;
            return this;
        }

        /** logLevel */
        public a u(LogLevel logLevel) {
            config.logLevel = logLevel;
            return this;
        }

        /** wsSignalerAddr: the signal/tracker address */
        public a H(String signalAddr) {
            config.announce = signalAddr;
            return this;
        }

        /** channelIdPrefix */
        public a h(String channelIdPrefix) {
            config.channelIdPrefix = channelIdPrefix;
            return this;
        }

        /** p2pEnabled */
        public a p(boolean p2pEnabled) {
            config.p2pEnabled = p2pEnabled;
            return this;
        }

        /** withTag: a label for the app's statistics */
        public a G(String tag) {
            config.tag = tag;
            return this;
        }

        /** httpHeadersForHls: headers sent to the origin */
        public a n(Map<String, String> headers) {
            config.headers = headers;
            return this;
        }

        /** build */
        public d f() {
            return config;
        }
    }
}
