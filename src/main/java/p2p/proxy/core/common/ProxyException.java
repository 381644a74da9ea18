package p2p.proxy.core.common;

/** A source could not be proxied. */
public class ProxyException extends Exception {
    public ProxyException(String message) {
        super(message);
    }
}
