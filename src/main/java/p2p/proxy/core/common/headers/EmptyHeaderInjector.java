/*
 * Returns the same immutable empty map for every source, so callers that add headers must copy it
 * first.
 */
package p2p.proxy.core.common.headers;

import java.util.Collections;
import java.util.Map;

/** Sends no extra headers. */
public class EmptyHeaderInjector implements HeaderInjector {
    @Override
    public Map<String, String> getHeaders(String source) {
        return Collections.emptyMap();
    }
}
