/*
 * Exposes a shared SSL socket factory and X.509 trust manager through static getters for TLS
 * connections.
 */
package app.ads.core;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS/SSL 配置
 */
public class TlsConfig {

    private static SSLSocketFactory sslSocketFactory;
    private static X509TrustManager trustManager;

    public static SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public static X509TrustManager getTrustManager() {
        return trustManager;
    }
}
