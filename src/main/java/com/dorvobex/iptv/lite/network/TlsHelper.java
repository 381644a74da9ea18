package com.dorvobex.iptv.lite.network;

import android.os.Build;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Before Android 5.0, TLS 1.2 is supported but not enabled by default; this makes HTTPS
 * connections use it there. Later versions need nothing.
 */
public class TlsHelper {

    public static void setup() throws NoSuchAlgorithmException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        try {
            sslContext.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }
}
