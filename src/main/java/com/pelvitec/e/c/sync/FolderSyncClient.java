/*
 * Performs one FolderSync exchange. It writes a WBXML request carrying the session's sync key and
 * posts it through the ServiceTask transport. It then checks the reply status and parses the body
 * with FolderSyncParser into a SyncResponse that holds the new key and the folder changes.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.CloseableEntity;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.model.SyncKeyHolder;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;
import com.pelvitec.wbxml.WbxmlWriter;
import com.pelvitec.e.task.ServiceTask;

import java.io.IOException;
import java.io.InputStream;

public class FolderSyncClient {
   
    private ServiceTask transport;

    public FolderSyncClient(ServiceTask transport) {
        this.transport = transport;
    }

    public SyncResponse sync(SyncSession session) throws EasException {

        transport.getLogger().debug("FolderSyncTarget", "sending folder sync request");

        EasResponse response = transport.sendRequest("FolderSync", buildRequest(session));
        transport.getLogger().info("FolderSyncTarget", "response: " + response);
       
        // The status is checked before the body is read. An IOException while parsing becomes
        // EasException code 10, and the entity is closed in finally when there is one.
        try {
            transport.checkStatus(response.getStatus());
            return new FolderSyncParser((InputStream) response.getEntity().getContent()).parseSyncResponse(session);
        } catch (IOException ioe) {
            throw new EasException(10, ioe);
        } finally {
            CloseableEntity entity;
            if ((entity = response.getEntity()) != null)
                entity.close();
        }

    }

    /**
     * The request is tag 470 enclosing tag 466 with the key from SyncKeyHolder.keyOf as text; a
     * writer IOException becomes EasException code 11.
     */
    private byte[] buildRequest(SyncSession state) throws EasException {
        try {
            String syncKey = SyncKeyHolder.keyOf(state);
            WbxmlWriter writer = new WbxmlWriter();
            writer.startTag(470)
                    .startTag(466)
                    .text(syncKey)
                    .endTag()
                    .endTag()
                    .endDocument();

            return writer.toBytes();
        } catch (IOException e) {
            throw new EasException(11, e);
        }
    }
}
