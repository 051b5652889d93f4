package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eassync.SyncRequestContext;

/**
 * Pairs an EAS account with the sync request context registered for it.
 */
public class SyncPair {

    private EasAccount store;
    private SyncRequestContext handler;

    /**
     * Holds the account and its sync request context together for the pending sync registry.
     */
    public SyncPair(EasAccount store, SyncRequestContext handler) {
        this.store = store;
        this.handler = handler;
    }

    public EasAccount getStore() {
        return store;
    }

    public SyncRequestContext getHandler() {
        return handler;
    }
}
