package net.p2p.core.predictor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estimates the player's buffer: the duration of the segments served since the last reset, less
 * the time that has passed since the first of them.
 */
public class HlsPredictor {
    private static final HlsPredictor INSTANCE = new HlsPredictor();
    private final Map<Long, Float> durations = new ConcurrentHashMap<>();
    private float loadedSeconds;
    private long startMs;

    public static HlsPredictor getInstance() {
        return INSTANCE;
    }

    /** Records a segment's duration (seconds) as listed in the playlist. */
    public void setDuration(long sn, float seconds) {
        durations.put(sn, seconds);
    }

    public synchronized void onSegmentLoaded(long sn) {
        if (startMs == 0) {
            startMs = System.currentTimeMillis();
        }
        Float d = durations.remove(sn);
        if (d != null) {
            loadedSeconds += d;
        }
    }

    /** In seconds. */
    public synchronized float getBufferTime() {
        if (startMs == 0) {
            return 0;
        }
        return Math.max(0, loadedSeconds - (System.currentTimeMillis() - startMs) / 1000f);
    }

    public synchronized void reset() {
        loadedSeconds = 0;
        startMs = 0;
    }
}
