/*
 * Keeps two flags for a connection manager: paused, set by pause and cleared by resume, and
 * suspended, set by suspend and cleared by disconnect. isIdle is true only when neither flag is
 * set, while isActive checks paused alone.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.collection.ResultCode;

public class SessionState {
    final ConnectionManager manager;

    private boolean paused;

    private boolean suspended;

    public SessionState(ConnectionManager connectionManager0) {
        this.manager = connectionManager0;
    }

    public void disconnect() {
        // The inactivity trigger is cancelled only when push is enabled; suspended is cleared
        // either way.
        if (UnsharedCommon.isPushEnabled()) {
            this.manager.inactivityTrigger.cancel();
        }
        this.suspended = false;
    }

    public void resetConnection() {
        disconnect();
        this.manager.scheduleConnect();
    }

    public boolean isIdle() {
        return (this.paused || this.suspended) ? false : true;
    }

    public void suspend() {
        this.suspended = true;
        this.manager.sendDisconnect(false);
    }

    public void pause() {
        this.paused = true;
        this.manager.closeConnection(ResultCode.PAUSED);
    }

    public void resume() {
        // Clears the flag only; nothing here reconnects.
        this.paused = false;
    }

    public boolean isActive() {
        return !this.paused;
    }
}
