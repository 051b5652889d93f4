/*
 * STAND-IN: the device's sync manager. Not part of the app. Robolectric has no content service, so
 * a sync status listener could not register; here it gets a token, settings changes are reported
 * to this run's listeners, and requestSync binds the app's sync adapter and starts it, as on a phone.
 */
package com.pelvitec.stub.phone;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.content.SyncStatusObserver;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver
{
  static final String ANDROID = "http://schemas.android.com/apk/res/android";
  static final Map<Object, SyncStatusObserver> listeners = new ConcurrentHashMap<>();
  /** Each listener's mask and the run (application) that registered it. */
  static final Map<Object, Object[]> masks = new ConcurrentHashMap<>();

  @Implementation
  protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback)
  {
    Object handle = new Object();
    listeners.put(handle, callback);
    masks.put(handle, new Object[] { mask, org.robolectric.RuntimeEnvironment.getApplication() });
    return handle;
  }

  @Implementation
  protected static void setSyncAutomatically(android.accounts.Account account, String authority, boolean sync)
  {
    boolean changed = getSyncAutomatically(account, authority) != sync;
    ShadowContentResolver.setSyncAutomatically(account, authority, sync);
    if (changed)
    {
      // the platform calls its listeners after the call has returned (here from the main looper)
      for (Map.Entry<Object, SyncStatusObserver> e : listeners.entrySet())
      {
        Object[] mask = masks.get(e.getKey());
        if (((Integer) mask[0] & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0
            && mask[1] == org.robolectric.RuntimeEnvironment.getApplication())
        {
          new android.os.Handler(android.os.Looper.getMainLooper())
              .post(() -> e.getValue().onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS));
        }
      }
    }
  }

  @Implementation
  protected static void requestSync(android.accounts.Account account, String authority, android.os.Bundle extras)
  {
    ShadowContentResolver.requestSync(account, authority, extras);
    android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
    android.content.pm.PackageManager pm = app.getPackageManager();
    Intent adapters = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
    for (android.content.pm.ResolveInfo info : pm.queryIntentServices(adapters, android.content.pm.PackageManager.GET_META_DATA))
    {
      try (android.content.res.XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter"))
      {
        while (xml != null && xml.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT)
        {
          if (authority.equals(xml.getAttributeValue(ANDROID, "contentAuthority"))
              && account.type.equals(xml.getAttributeValue(ANDROID, "accountType")))
          {
            startSync(new Intent(adapters).setClassName(app, info.serviceInfo.name), account, authority, extras);
          }
        }
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    }
  }

  /** Binds the adapter's service, starts the sync on its ISyncAdapter binder as the system, unbinds when it is done. */
  static void startSync(Intent adapter, android.accounts.Account account, String authority, android.os.Bundle extras)
  {
    Phone.bindService(adapter, new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        ServiceConnection connection = this;
        ShadowBinder.CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(
            ShadowBinder.CallingIdentity.newBuilder().setUid(android.os.Process.SYSTEM_UID).build());
        try
        {
          ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub()
          {
            @Override
            public void sendHeartbeat()
            {
            }

            @Override
            public void onFinished(SyncResult result)
            {
              new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> Phone.bound.remove(connection));
            }
          }, authority, account, extras);
        }
        catch (RemoteException e)
        {
          throw new IllegalStateException(e);
        }
        finally
        {
          ShadowBinder.setCallingIdentityForCurrentThread(caller);
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
      }
    });
  }

  @Implementation
  protected static void removeStatusChangeListener(Object handle)
  {
    if (handle != null)
    {
      listeners.remove(handle);
      masks.remove(handle);
    }
  }
}
