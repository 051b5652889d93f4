/*
 * Gives the time left before the relay inactivity timeout, measured from the relay session's last
 * send. With a 60,000 ms timeout and 20,000 ms since the last send it returns 40,000. Once more
 * than 60,000 ms have passed, it returns the full 60,000 rather than a negative value.
 */
package com.pelvitec.contacts;

import java.util.logging.Level;

import com.pelvitec.Z7.common.util.ValueSource;
import com.pelvitec.Z7.logging.Z7Logger;

class InactivityTimeoutSupplier implements ValueSource {
    final ConnectionManager manager;
    InactivityTimeoutSupplier(ConnectionManager connectionManager0) {
        this.manager = connectionManager0;
    }

    @Override
    public Long get() {
        long l = this.manager.relayContext.getInactivityTimeout();
        long abs = System.currentTimeMillis() - this.manager.getRelaySession().getLastSendTime();
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ClientConnectionManager", "Inactivity next timeout " + l + " last interval " + abs);
        }
        return Long.valueOf(abs > l ? l : l - abs);
    }
}
