package p2p.util.log;

import android.util.Log;

/** The P2P engine's log level. */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT;

    /** The matching android.util.Log priority. */
    public int priority() {
        return Log.VERBOSE + ordinal();
    }
}
