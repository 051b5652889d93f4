/*
 * Keeps pending meeting responses keyed by uid, so they can be saved, reloaded, overwritten and
 * dropped.
 */
package com.pelvitec.Z7.service.eas.store;

import com.pelvitec.Z7.service.eas.sync.PendingMeetingResponse;

public interface EventStore {

     void save(PendingMeetingResponse gcm);
     PendingMeetingResponse load(String uid);
     void update(PendingMeetingResponse gcm);
     void remove(String uid);
}
