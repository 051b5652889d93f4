/*
 * Lets callers abort a request that is in flight: abort forwards to the HttpRequestBase given at
 * construction, which makes a blocking execute on another thread fail. The transport reference is
 * kept, but abort does not use it.
 */
package com.pelvitec.transport.apache;

import com.pelvitec.eas.http.EasAbortable;

import org.apache.http.client.methods.HttpRequestBase;

class RequestAbortHandle implements EasAbortable {
    final ApacheHttpTransport transport;
    final HttpRequestBase request;

    RequestAbortHandle(ApacheHttpTransport transport, HttpRequestBase request) {
        this.transport = transport;
        this.request = request;
    }

    @Override
    public void abort() {
        request.abort();
    }
}
