package net.p2p.core.util;

/** Checks and helpers for segment data. */
public class SegmentUtils {

    /** A segment is non-empty and not an error page or a JSON reply. */
    public static boolean isContentTypeValid(String contentType, int length) {
        if (length <= 0) {
            return false;
        }
        return contentType == null || !(contentType.contains("html") || contentType.contains("json"));
    }

    /** Partial data from a peer is worth resuming over HTTP when it holds anything. */
    public static boolean isValidPartialLength(int length) {
        return length > 0;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
