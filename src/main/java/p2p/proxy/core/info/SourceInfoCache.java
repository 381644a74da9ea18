package p2p.proxy.core.info;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Probed source info by URL, so a source is probed once. */
public class SourceInfoCache {
    private static final Map<String, SourceInfo> cache = new ConcurrentHashMap<>();

    public static void put(SourceInfo info) {
        cache.put(info.url, info);
    }

    public static SourceInfo get(String url) {
        return cache.get(url);
    }
}
