package p2p.proxy.core.common.headers;

import java.util.Map;

/** Headers to send to the origin for a source. */
public interface HeaderInjector {
    Map<String, String> getHeaders(String source);
}
