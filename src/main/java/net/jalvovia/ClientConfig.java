/*
 * Supplies the TLS pieces, an SSL off switch, a logging flag, and optional Retrofit call adapter
 * and converter factories.
 */
package net.jalvovia;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public interface ClientConfig {
    boolean isSslDisabled();

    SSLSocketFactory getSocketFactory();

    X509TrustManager getTrustManager();

    HostnameVerifier getHostnameVerifier();

    boolean isLoggingEnabled();

    retrofit2.CallAdapter.Factory getCallAdapterFactory();

    retrofit2.Converter.Factory getConverterFactory();
}
