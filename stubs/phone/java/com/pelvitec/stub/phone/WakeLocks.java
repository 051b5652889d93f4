/*
 * STAND-IN: the device's wake locks. Not part of the app. Robolectric's own shadow takes a wake lock
 * without holding its monitor while it releases one holding it, so the app's threads that take and
 * release the one shared lock at once could miscount it ("under-locked"); on a phone the lock's
 * calls are serialized. This one serializes taking it too.
 */
package com.pelvitec.stub.phone;

import android.os.PowerManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.WakeLock.class)
public class WakeLocks extends ShadowPowerManager.ShadowWakeLock
{
  @Implementation
  @Override
  protected synchronized void acquire()
  {
    super.acquire();
  }
}
