package p2p.proxy.core.config;

import java.io.File;
import java.util.Map;

/** The proxy's settings: origin headers, tracker (announce) address and credentials, port, cache. */
public class Config {
    protected Map<String, String> headers;
    protected String announce;
    protected String token;
    protected String signature;
    protected int port;
    protected File cacheDir;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getAnnounce() {
        return announce;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSignature() {
        return signature;
    }

    /** 0 picks a free port; a negative port disables the local server. */
    public int getPort() {
        return port;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }
}
