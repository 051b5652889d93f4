/*
 * STAND-IN: the device's tabbed activities. Not part of the app. Robolectric's tab shadows start no
 * tab activity, prepare a managed dialog before creating it and keep managed cursors apart; these
 * empty shadows let the platform's own code run, as on a phone.
 */
package com.pelvitec.stub.phone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public final class TabShadows
{
  private TabShadows()
  {
  }

  /** A tab's activity has the activity that holds it as its parent, as on a phone. */
  @Implements(Activity.class)
  public static class PlatformActivity extends ShadowActivity
  {
    @Implementation
    protected Activity getParent()
    {
      return ReflectionHelpers.getField(realActivity, "mParent");
    }

    @Implementation
    protected void finishActivity(int requestCode)
    {
      Phone.finishActivity(realActivity, requestCode);
    }

    /** The system keeps which activity asked for a result, on top or not. */
    @Implementation
    protected void startActivityForResult(Intent intent, int requestCode, android.os.Bundle options)
    {
      Phone.startedForResult(realActivity, intent, requestCode);
      org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).startActivityForResult(intent, requestCode, options);
    }

    /** A tab's activity starts one through its group: the system keeps which tab asked, for the result. */
    @Implementation
    protected void startActivityFromChild(Activity child, Intent intent, int requestCode, android.os.Bundle options)
    {
      Phone.startedForResult(child, intent, requestCode);
      org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).startActivityFromChild(child, intent, requestCode, options);
    }

    /** Managed dialogs in the system's order: created, its content made, then prepared and shown. */
    @Implementation
    protected void showDialog(int id)
    {
      showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, android.os.Bundle args)
    {
      return org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id)
    {
      org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id)
    {
      org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    /** Managed cursors as the platform keeps them: let go when stopped, queried again on restart. */
    @Implementation
    protected void startManagingCursor(android.database.Cursor cursor)
    {
      org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).startManagingCursor(cursor);
    }

    @Implementation
    protected void stopManagingCursor(android.database.Cursor cursor)
    {
      org.robolectric.util.reflector.Reflector.reflector(ManagedDialogs.class, realActivity).stopManagingCursor(cursor);
    }
  }

  /** The platform's own managed-dialog and managed-cursor methods of Activity, and its starts for a result and from a child. */
  @org.robolectric.util.reflector.ForType(Activity.class)
  interface ManagedDialogs
  {
    @org.robolectric.util.reflector.Direct
    boolean showDialog(int id, android.os.Bundle args);

    @org.robolectric.util.reflector.Direct
    void dismissDialog(int id);

    @org.robolectric.util.reflector.Direct
    void removeDialog(int id);

    @org.robolectric.util.reflector.Direct
    void startManagingCursor(android.database.Cursor cursor);

    @org.robolectric.util.reflector.Direct
    void stopManagingCursor(android.database.Cursor cursor);

    @org.robolectric.util.reflector.Direct
    void startActivityForResult(Intent intent, int requestCode, android.os.Bundle options);

    @org.robolectric.util.reflector.Direct
    void startActivityFromChild(Activity child, Intent intent, int requestCode, android.os.Bundle options);
  }

  @Implements(ActivityGroup.class)
  public static class PlatformActivityGroup extends PlatformActivity
  {
  }

  @Implements(TabActivity.class)
  public static class PlatformTabActivity extends PlatformActivityGroup
  {
  }

  @Implements(TabHost.class)
  public static class PlatformTabHost extends ShadowViewGroup
  {
  }

  /** The device has no SDK sandbox: no activity intent is one of its. */
  @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
  public static class NoSdkSandbox
  {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
    {
      return false;
    }
  }

  @Implements(TabHost.TabSpec.class)
  public static class PlatformTabSpec
  {
  }
}
