/*
 * STAND-IN: the device's wake locks. Not part of the app. Robolectric's shadow serializes release but
 * not acquire, so threads sharing a lock miscount it ("under-locked"); this one serializes both, as on a phone.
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
