/*
 * Adapts an Apache HttpEntity to the CloseableEntity used by EasResponse and turns library
 * IOExceptions into EasConnectorException code 2. close consumes any remaining content, which lets
 * the pooled connection be reused. A length of -1 means the length is unknown.
 */
package com.pelvitec.transport.apache;

import com.pelvitec.eas.http.CloseableEntity;
import com.pelvitec.eas.http.EasConnectorException;

import java.io.IOException;

import org.apache.http.HttpEntity;

public class HttpEntityBody implements CloseableEntity {
    private HttpEntity entity;

    public HttpEntityBody(HttpEntity entity) {
        this.entity = entity;
    }

    @Override
    public Object getContent() {
        try {
            return entity.getContent();
        } catch (IOException ex) {
            throw new EasConnectorException(2, ex);
        }
    }

    @Override
    public long getLength() {
        return entity.getContentLength();
    }

    @Override
    public void close() {
        try {
            entity.consumeContent();
        } catch (IOException ex) {
            throw new EasConnectorException(2, ex);
        }
    }
}
