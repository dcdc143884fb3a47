/*
 * The app supplies the TLS setup for an https probe as a trust manager plus an SSL context.
 */
package com.alibaba.netspeed.network;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Trust material for an https probe, built by the app. Either may be null; the missing one is
 * made from the platform defaults.
 */
public interface HttpCredential {
    X509TrustManager getTrustManager();

    SSLContext getSslContext();
}
