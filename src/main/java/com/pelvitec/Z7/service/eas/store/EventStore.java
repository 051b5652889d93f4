package com.pelvitec.Z7.service.eas.store;

import com.pelvitec.Z7.service.eas.sync.EventRecord;

/**
 * Persistence for event records, keyed by uid.
 */
public interface EventStore {

     void save(EventRecord gcm);
     EventRecord load(String uid);
     void update(EventRecord gcm);
     void remove(String uid);
}
