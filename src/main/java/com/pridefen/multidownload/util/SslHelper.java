/*
 * Supplies the HTTPS socket factory and hostname verifier for connections to use; the factory is
 * the platform's process-wide default.
 */
package com.pridefen.multidownload.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class SslHelper {
    public static SSLSocketFactory getSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /** null keeps the platform's hostname check */
    public static HostnameVerifier getHostnameVerifier() {
        return null;
    }
}
