/*
 * Opens TLS sockets from a supplied SSLSocketFactory for HttpClient's scheme registry and checks
 * the server's host name after each connect. connectSocket binds, connects with the connection
 * timeout, sets the read timeout and then runs the verifier, closing the socket if the check
 * fails. The verifier starts as the browser-compatible one, and subclasses may replace it through
 * setHostnameVerifier. The argument helpers throw IllegalArgumentException when their condition is
 * true.
 */
package com.pelvitec.transport.apache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HostnameVerifyingSocketFactory implements LayeredSocketFactory {
    public static final X509HostnameVerifier browserCompatVerifier =
            new BrowserCompatHostnameVerifier();

    /**
     * Final and null, so connectSocket always builds the remote address from the host name.
     */
    private final HostNameResolver resolver = null;
    private final SSLSocketFactory sslSocketFactory;
    private X509HostnameVerifier hostnameVerifier = browserCompatVerifier;

    protected HostnameVerifyingSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public Socket createSocket() throws IOException {
        return this.sslSocketFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException {
        checkNotNull(host, "Target host may not be null.");
        checkNotNull(params, "Parameters may not be null.");

        // Reuses the caller's unconnected socket when one is given; otherwise a new one comes from
        // the wrapped factory, which must produce SSLSocket instances for the cast to hold.
        SSLSocket sslSocket = (SSLSocket) ((sock != null) ? sock : createSocket());
        // A bind happens only when a local address or a positive port is requested; a negative
        // port becomes 0, which lets the system pick one.
        if (localAddress != null || localPort > 0) {
            if (localPort < 0) localPort = 0;
            sslSocket.bind(new InetSocketAddress(localAddress, localPort));
        }
        InetSocketAddress remoteAddress;
        if (this.resolver != null)
            remoteAddress = new InetSocketAddress(this.resolver.resolve(host), port);
        else {
            remoteAddress = new InetSocketAddress(host, port);
        }
        sslSocket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // On a verification failure the connected socket is closed, and any error from close is
        // dropped so the original verification error reaches the caller.
        try {
            this.hostnameVerifier.verify(host, sslSocket);
        } catch (IOException localIOException) {
            try {
                sslSocket.close();
            } catch (Exception localException) {
                // ignored, the verification failure is rethrown
            }
            throw localIOException;
        }
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock)
            throws IllegalArgumentException {
        checkNotNull(sock, "Socket is null.");
        // Accepts only open SSLSocket instances, and for those always answers true.
        checkArgument(!(sock instanceof SSLSocket), "Socket is not created by this factory.");
        checkArgument(sock.isClosed(), "Socket is closed.");

        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) this.sslSocketFactory.createSocket(socket, host, port, autoClose);
        // The layered variant wraps an existing socket and checks the host with the same verifier
        // before returning it.
        this.hostnameVerifier.verify(host, sslSocket);
        return sslSocket;
    }

    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        // A null verifier is rejected, so hostnameVerifier is never null.
        checkNotNull(hostnameVerifier, "Hostname verifier is null");
        this.hostnameVerifier = hostnameVerifier;
    }

    private void checkNotNull(Object o, String string) {
        // checkArgument throws when its expression is true, so callers pass the failure condition,
        // here o == null.
        checkArgument(o == null, string);
    }

    private void checkArgument(boolean expression, String message) {
        if (expression)
            throw new IllegalArgumentException(message);
    }
}
