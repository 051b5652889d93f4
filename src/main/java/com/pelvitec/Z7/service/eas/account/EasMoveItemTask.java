/*
 * Service task that sends a move request through the ExchangeService and passes the returned
 * status, together with the given mode, to the progress listener. An IOException is logged and
 * rethrown as an EasException with code 10. The method always returns null, so callers get the
 * outcome only through the listener.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.e.client.ExchangeService;
import com.pelvitec.e.client.listener.SyncProgressListener;
import com.pelvitec.eas.model.MessageMove;
import com.pelvitec.eas.model.MessageStatus;
import com.pelvitec.e.task.ServiceTask;

import java.io.IOException;
import java.util.logging.Level;

public class EasMoveItemTask extends ServiceTask {
    private MessageMove         request;
    private ExchangeService connection;
    private SyncProgressListener handler;
    /**
     * Not interpreted here; it is only forwarded to the listener with the status.
     */
    private int mode;

    public EasMoveItemTask(ExchangeService connection, SyncProgressListener handler, MessageMove request, int mode) {
        this.connection = connection;
        this.request = request;
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public Object execute() throws EasException {
        try {
            // The task passes itself to moveItems along with the request.
            MessageStatus status = connection.moveItems(request, this);
            handler.onProgress(status, mode);
        } catch(IOException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "EasMoveItemTask", "Task execution failed: " + e); //$NON-NLS-1$
            }
            throw new EasException(10, e);
        }

        return null;
    }


}
