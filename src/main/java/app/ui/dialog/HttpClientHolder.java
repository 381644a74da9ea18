package app.ui.dialog;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's one shared OkHttp client.
 *
 * When the system property {@code stub.server} holds a base URL (for example
 * "http://127.0.0.1:41234"), every request to one of the fixed outside hosts the app names
 * (config.example, panel.example, api.openweathermap.org, openweathermap.org) is sent to that
 * scheme, host and port instead, with its path and query kept. Unset, requests go out unchanged.
 */
public class HttpClientHolder {

    public static final String STUB_SERVER_PROPERTY = "stub.server";

    private static final String[] FIXED_HOSTS = {
            "config.example", "panel.example", "api.openweathermap.org", "openweathermap.org"
    };

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                    .build();
        }
        return client;
    }

    /**
     * Returns the request aimed at the stand-in server when the setting is present and the host
     * is one of the fixed hosts; otherwise the request itself.
     */
    public static Request redirect(Request request) {
        String target = System.getProperty(STUB_SERVER_PROPERTY);
        if (target == null || target.isEmpty()) {
            return request;
        }
        HttpUrl base = HttpUrl.parse(target);
        if (base == null) {
            return request;
        }
        String host = request.url().host();
        for (String fixedHost : FIXED_HOSTS) {
            if (fixedHost.equalsIgnoreCase(host)) {
                HttpUrl url = request.url().newBuilder()
                        .scheme(base.scheme())
                        .host(base.host())
                        .port(base.port())
                        .build();
                return request.newBuilder().url(url).build();
            }
        }
        return request;
    }
}
