package net.p2p.core.stream;

import java.io.File;

/** What the engine knows of the stream being played, filled from its playlist. */
public class StreamInfo {
    private static volatile boolean live = true;
    private static volatile long lastSn;
    private static volatile File cacheDir;
    private static volatile boolean rangeSupported;

    public static boolean isLive() {
        return live;
    }

    public static void setLive(boolean isLive) {
        live = isLive;
    }

    /** The sequence number of a VOD playlist's last segment. */
    public static long getLastSn() {
        return lastSn;
    }

    public static void setLastSn(long sn) {
        lastSn = sn;
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }

    /** True once the origin answered a segment with Accept-Ranges: bytes. */
    public static boolean isRangeSupported() {
        return rangeSupported;
    }

    public static void setRangeSupported(boolean supported) {
        rangeSupported = supported;
    }
}
