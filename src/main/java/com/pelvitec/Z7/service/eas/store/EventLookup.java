/*
 * Looks up a deleted calendar entry by sync account and event uid.
 */
package com.pelvitec.Z7.service.eas.store;

import com.pelvitec.sync2.CalendarEntry;

public interface EventLookup {

     CalendarEntry findDeleted(String account, String uid);
}
