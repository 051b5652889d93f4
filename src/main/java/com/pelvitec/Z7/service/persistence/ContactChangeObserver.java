/*
 * Forwards raw-contact change notifications to the owning ContactSyncStore so it schedules a sync,
 * ignoring notifications flagged as self-changes.
 */
package com.pelvitec.Z7.service.persistence;

import android.database.ContentObserver;
import android.os.Handler;

class ContactChangeObserver
    extends ContentObserver
{

  final ContactSyncStore owner;

  ContactChangeObserver(ContactSyncStore store, Handler handler) {
    super(handler);
    owner = store;
  }

  @Override
  public void onChange(boolean selfChange) {
    if (!selfChange) {
      owner.rebuildSyncCache();
    }
  }
}
