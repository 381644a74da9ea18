package app.util;

/**
 * Live player state shared across the live screen.
 */
public class PlayerUtils {

    /** Set when an ad should be attached to the next live play. */
    public static boolean adRequested = false;
}
