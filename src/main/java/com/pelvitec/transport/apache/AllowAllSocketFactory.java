/*
 * Wraps a given SSL socket factory in the hostname-checking factory and swaps its verifier for one
 * that accepts every host name, so connections made through it skip the host name match.
 */
package com.pelvitec.transport.apache;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class AllowAllSocketFactory extends HostnameVerifyingSocketFactory {
    public static final X509HostnameVerifier allowAllVerifier = new AllowAllHostnameVerifier();

    public AllowAllSocketFactory(SSLSocketFactory sslSocketFactory) {
        super(sslSocketFactory);
        setHostnameVerifier(allowAllVerifier);
    }
}
