package p2p.util.log;

import android.util.Log;

/** The proxy engine's log, written to logcat under "P2P" from the set priority up. */
public class Logger {
    private static volatile int level = Log.WARN;

    /** An android.util.Log priority; above Log.ASSERT turns the log off. */
    public static void setLevel(int priority) {
        level = priority;
    }

    public static void error(String msg) {
        log(Log.ERROR, msg);
    }

    public static void warn(String msg) {
        log(Log.WARN, msg);
    }

    public static void info(String msg) {
        log(Log.INFO, msg);
    }

    public static void debug(String msg) {
        log(Log.DEBUG, msg);
    }

    private static void log(int priority, String msg) {
        if (priority >= level) {
            Log.println(priority, "P2P", msg);
        }
    }
}
