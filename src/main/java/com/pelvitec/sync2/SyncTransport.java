/*
 * A named transport that writes itself to and reads itself from streams, reporting compatibility
 * with other transports.
 */
package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.InputStream;
import java.io.OutputStream;

public interface SyncTransport {

    public ResultCode writeTo(OutputStream output);
    public ResultCode readFrom(InputStream input);
    public String getName();
    public boolean isCompatibleWith(SyncTransport other);
}
