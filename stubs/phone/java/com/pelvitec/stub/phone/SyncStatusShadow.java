/*
 * STAND-IN: the device's sync manager. Not part of the app. Robolectric's ContentResolver has no
 * system content service, so registering a sync status listener (as Z7Service does when it starts)
 * would fail; here the registration is accepted and handed a token, as the platform does.
 */
package com.pelvitec.stub.phone;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver
{
  static final Map<Object, SyncStatusObserver> listeners = new ConcurrentHashMap<>();

  @Implementation
  protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback)
  {
    Object handle = new Object();
    listeners.put(handle, callback);
    return handle;
  }

  @Implementation
  protected static void removeStatusChangeListener(Object handle)
  {
    if (handle != null)
    {
      listeners.remove(handle);
    }
  }
}
