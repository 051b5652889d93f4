/*
 * Forwards every content change to the owner's onSettingsChanged, including changes this observer
 * reports about itself.
 */
package com.pelvitec.Z7.logging;

import android.database.ContentObserver;
import android.os.Handler;

class SettingsObserver extends ContentObserver {
  final Prefs owner;

  public SettingsObserver(Prefs owner, Handler h) {
    super(h);
    this.owner = owner;
  }

  @Override
  public boolean deliverSelfNotifications() {
    return true;
  }

  @Override
  public void onChange(boolean selfChange) {
    owner.onSettingsChanged();
  }
}
