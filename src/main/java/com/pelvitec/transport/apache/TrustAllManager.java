/*
 * Trust manager for the "httpts" scheme: both check methods return without throwing, so any
 * certificate chain is accepted, and getAcceptedIssuers returns null instead of listing issuers.
 */
package com.pelvitec.transport.apache;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
        // Do nothing
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
        // Do nothing
    }
}
