package com.pelvitec.endpoint;

import com.pelvitec.Z7.common.util.ValueSource;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.EasSessionManager;

/**
 * Endpoint state that also attaches and detaches the account's EAS session around the shared
 * connection.
 */
public class ServiceEndpointState extends EndpointState {

    public ServiceEndpointState(
            ConnectionListener parentConnection,
            EndpointConnectionManager connectionManager,
            ValueSource valueSource,
            InactivityHandler inactivityHandler) {
        super(parentConnection, connectionManager, valueSource, inactivityHandler);
    }

    /**
     * Attach the EAS session of this account, if there is one, then acquire the connection.
     */
    @Override
    protected void attach() {
        EasSession session;

        session = getSession();
        if (session != null) {
            // The session state machine is attached before the connection is acquired, so it is
            // already attached when onConnected reaches the listeners.
            session.getStateMachine().start();
        }

        super.attach();
    }

    /**
     * Detach the EAS session of this account, if there is one, then release the connection.
     */
    @Override
    protected void detach() {
        EasSession session;

        session = getSession();
        if (session != null) {
            // The session is detached first, so it stops before the connection may be released.
            session.getStateMachine().stop();
        }

        super.detach();
    }

    /**
     * @return the EAS session for this account or {@code null} if not ready
     */
    private EasSession getSession() {
        // The lookup is repeated on every call, so a session created after this endpoint still
        // gets attached.
        return EasSessionManager.getInstance().getSession(account);
    }
}
