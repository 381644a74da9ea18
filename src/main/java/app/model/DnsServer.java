package app.model;

/**
 * One entry of the config's "app_dns" list, read with Gson: {"name": ..., "dns": ...}.
 */
public class DnsServer {
    public String name;
    public String dns;

    public String getName() {
        return name;
    }

    public String getDns() {
        return dns;
    }

    public String getUrl() {
        return dns;
    }
}
