package net.p2p.core.engine;

import java.util.Map;

import p2p.util.log.LogLevel;

/** The P2P engine's config as the app builds it (builder {@link Builder}); the engine reads it as P2pConfig. */
public class P2pEngineConfig extends P2pConfig {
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

    public static class Builder {
        private final P2pEngineConfig config = new P2pEngineConfig();

        public Builder logEnabled(boolean logEnabled) {
            config.logEnabled = logEnabled;
            return this;
        }

        public Builder logLevel(LogLevel logLevel) {
            config.logLevel = logLevel;
            return this;
        }

        /** The signal/tracker address. */
        public Builder signalAddress(String signalAddr) {
            config.announce = signalAddr;
            return this;
        }

        public Builder channelIdPrefix(String channelIdPrefix) {
            config.channelIdPrefix = channelIdPrefix;
            return this;
        }

        public Builder p2pEnabled(boolean p2pEnabled) {
            config.p2pEnabled = p2pEnabled;
            return this;
        }

        /** A label for the app's statistics. */
        public Builder tag(String tag) {
            config.tag = tag;
            return this;
        }

        /** Headers sent to the origin. */
        public Builder httpHeaders(Map<String, String> headers) {
            config.headers = headers;
            return this;
        }

        public P2pEngineConfig build() {
            return config;
        }
    }
}
