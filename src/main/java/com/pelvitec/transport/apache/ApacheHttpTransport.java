/*
 * Sends EasRequest objects through Apache HttpClient and turns the replies back into EasResponse
 * objects. send builds the URI from the request's endpoint, picks POST or OPTIONS, copies the
 * headers, registers an abort handle and executes; library exceptions are mapped to
 * EasConnectorException codes. Every call creates a fresh DefaultHttpClient, but all of them share
 * one lazily built connection manager, so the pool limits and registered schemes are fixed once
 * per transport instance.
 */
package com.pelvitec.transport.apache;

import com.pelvitec.eas.http.EasConnector;
import com.pelvitec.eas.http.EasConnectorException;
import com.pelvitec.eas.http.EasEndpoint;
import com.pelvitec.eas.http.EasMarker;
import com.pelvitec.eas.http.EasRequest;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.http.Header2;
import com.pelvitec.eas.http.RequestEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheHttpTransport implements EasConnector {
    private static final TrustManager[] trustManagers = new TrustManager[] {new TrustAllManager()};

    /**
     * Public and static, so replacing it affects only connection managers built afterwards; a
     * manager already built keeps the object it was given.
     */
    public static ConnPerRoute connPerRoute = new FixedConnPerRoute();

    private boolean shutdown = false;
    private ClientConnectionManager connectionManager = null;

    public EasResponse send(EasRequest request, int timeout, EasMarker marker) {
        if (shutdown) throw new EasConnectorException(7, "connection not allowed");

        EasEndpoint connInfo = request.getEndpoint();

        if (connInfo == null)
            throw new EasConnectorException(8,
                    "Connection info not defined");

        try {
            URI uri = URI.create(connInfo.buildRequestPath(request));
            // supporting diff methods
            HttpRequestBase httpRequest = null;
            // A request protocol value of 1 means POST with an optional body, and 2 means OPTIONS,
            // which carries no body.
            if (request.getProtocolVersion() == 1) {
                HttpPost post = new HttpPost(uri);
                RequestEntity requestEntity = request.getEntity();
                if (requestEntity != null)
                    post.setEntity(toHttpEntity(requestEntity));

                httpRequest = post;
            } else if (request.getProtocolVersion() == 2) {
                httpRequest = new HttpOptions(uri);
            }

            // apply headers
            applyHeaders(httpRequest, request.getHeaders());

            // create client
            HttpClient httpClient = createHttpClient(timeout);

            // set abortable before execute
            request.setAbortable(new RequestAbortHandle(this, httpRequest));

            // send request
            HttpResponse httpResponse = null;
            // The abort handle is registered before execute so that another thread can abort the
            // blocking call.
            try {
                httpResponse = httpClient.execute(httpRequest);
            } catch (IOException ex) {
                // Exactly one retry is made, matched on the exact message text; if the retry also
                // fails, its exception leaves this block and is mapped below like any other. The
                // body can be sent twice because toHttpEntity buffers streams.
                if ("Connection already shutdown".equals(ex.getMessage())) {
                    // the connection manager reported a shutdown connection; try one more time
                    httpResponse = httpClient.execute(httpRequest);
                } else {
                    throw ex;
                }
            }
            // create response
            EasResponse response = new EasResponse();
            response.setStatus(httpResponse.getStatusLine().getStatusCode());
            // headers
            for (Header header : httpResponse.getAllHeaders()) {
                response.addHeader(new Header2(header.getName(), header.getValue()));
            }
            // entity
            HttpEntity entity = httpResponse.getEntity();
            // With no entity the response has no body; otherwise the entity is wrapped so the
            // caller reads and releases it through HttpEntityBody.
            if (entity != null)
                response.setEntity(new HttpEntityBody(entity));

            return response;
        } catch (UnsupportedEncodingException ex) {
            throw new EasConnectorException(5, ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new EasConnectorException(4, ex);
        } catch (KeyManagementException ex) {
            throw new EasConnectorException(3,
                    ex);
        } catch (SSLException ex) {
            // SSLException is caught before IOException, which it extends, so TLS failures get
            // their own codes: 29 when the cause is a certificate error whose message contains "ot
            // trusted" (matching "Not" or "not"), 28 for other certificate causes, and 27
            // otherwise.
            if (ex.getCause() instanceof CertificateException) {
                if (ex.getMessage().indexOf("ot trusted") != -1) {
                    throw new EasConnectorException(
                            29, ex);
                }

                throw new EasConnectorException(
                        28, ex);
            }

            throw new EasConnectorException(27, ex);
        } catch (IOException ex) {
            // Any remaining I/O failure, including timeouts and a failed retry, is reported as
            // code 2.
            throw new EasConnectorException(2, ex);
        }
    }

    @Override
    public EasResponse execute(EasRequest request) {
        // The default read timeout is 2 * 60 * 1000 = 120000 ms, two minutes.
        return send(request, 2 * 60 * 1000, null);
    }

    @Override
    public EasResponse execute(EasRequest request, int timeout) {
        return send(request, timeout, null);
    }

    private HttpEntity toHttpEntity(RequestEntity entity) throws IOException {
        HttpEntity httpEntity = null;
        Object content = entity.getContent();
        // String and byte array bodies are already in memory; a stream is read fully into a
        // BufferedHttpEntity using the declared length, so the body can be resent. Any other
        // content type yields null, and the POST then goes out without a body.
        if (content instanceof String) {
            httpEntity = new StringEntity((String) content);
        } else if (content instanceof byte[]) {
            httpEntity = new ByteArrayEntity((byte[]) content);
        } else if (content instanceof InputStream) {
            InputStreamEntity tmpEntity = new InputStreamEntity((InputStream) content, entity.getLength());
            httpEntity = new BufferedHttpEntity(tmpEntity);
        }

        return httpEntity;
    }

    private void applyHeaders(HttpRequestBase request, List headers) {
        if (headers != null) {
            for (Header2 header : (List<Header2>) headers) {
                // setHeader replaces earlier values of the same name, so when names repeat only
                // the last one in the list is sent.
                request.setHeader(header.getName(), header.getValue());
            }
        }
    }

    private HttpClient createHttpClient(int timeout) throws NoSuchAlgorithmException, KeyManagementException {
        BasicHttpParams params = new BasicHttpParams();

        // Connecting may take up to 60000 ms and reads use the caller's timeout, while
        // ConnManagerParams.setTimeout bounds the wait for a free pooled connection, also at 60000
        // ms.
        HttpConnectionParams.setConnectionTimeout(params, 60*1000);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        ConnManagerParams.setTimeout(params, 60 * 1000);

        return new DefaultHttpClient(getConnectionManager(), params);
    }

    private ClientConnectionManager getConnectionManager() throws NoSuchAlgorithmException, KeyManagementException {
        // Built once on first use and then reused by every client this instance creates; the pool
        // allows 25 connections in total and 8 per route.
        if (connectionManager == null) {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // scheme that accepts any certificate and skips hostname checks
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            // A third scheme, "httpts" on port 443, uses a TLS context whose trust manager accepts
            // any certificate chain and a socket factory that accepts any host name; "https" keeps
            // the library's default checks.
            schemeRegistry.register(new Scheme("httpts", new AllowAllSocketFactory(
                            context.getSocketFactory()), 443));

            HttpParams params = new BasicHttpParams();
            params.setIntParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 25);
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
                    connPerRoute);

            connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);

        }

        return connectionManager;
    }
}
