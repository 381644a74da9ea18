/*
 * Builds "<announce>/<ver>/channel?id=..&key=..&token=..", with each value URL-encoded as UTF-8
 * and a null key or token sent empty. Without an announce address it returns null.
 */
package p2p.proxy.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Builds the tracker's announce URL for a source. */
public class UrlBuilder {
    /** Null when no announce address is set. */
    public static String buildTrackerUrl(String videoId, String announce, String ver, String userKey, String token, String signature) throws UnsupportedEncodingException {
        if (announce == null || announce.isEmpty()) {
            return null;
        }
        String url = announce + "/" + ver + "/channel?id=" + URLEncoder.encode(videoId, "UTF-8")
                + "&key=" + URLEncoder.encode(userKey == null ? "" : userKey, "UTF-8")
                + "&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8");
        // The signature parameter is added only when a signature is set; an empty string still
        // adds it.
        if (signature != null) {
            url += "&signature=" + URLEncoder.encode(signature, "UTF-8");
        }
        return url;
    }
}
