package app.util;

/**
 * Process-wide switches.
 */
public class AppFlags {
    public static boolean isLoggedIn;
    /** When set, the EPG preview does not go through the P2P engine. */
    public static boolean cdnDisabled;
}
