/*
 * Hands out the keep-alive interval from ClientCore.pushHandler as a Long; pushHandler is set only
 * by ClientCore.initialize.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.common.util.ValueSource;

class AccountStatusSupplier implements ValueSource {
    final ClientCore core;

    AccountStatusSupplier(ClientCore clientCore) {
        this.core = clientCore;
    }

    @Override
    public Long get() {
        return Long.valueOf((long) this.core.pushHandler.getKeepAliveInterval());
    }
}
