/*
 * Supplies the validator's periodic interval, as returned by getPeriodicMillis, to code that reads
 * a ValueSource.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.common.util.ValueSource;

class ServerTimeSupplier implements ValueSource {
    final ConnectionManager manager;
    ServerTimeSupplier(ConnectionManager connectionManager0) {
        this.manager = connectionManager0;
    }

    @Override
    public Long get() {
        return this.manager.msisdnValidator.getPeriodicMillis();
    }
}
