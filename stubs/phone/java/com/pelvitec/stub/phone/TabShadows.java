/*
 * STAND-IN: the device's tabbed activities. Not part of the app. Robolectric's own shadows of
 * ActivityGroup, TabActivity, TabHost and its TabSpec keep tabs as plain records and start no tab activity;
 * these replace them with nothing, so that the platform's own code runs as on a phone: the
 * default tab layout, a real TabHost and the LocalActivityManager starting each tab's activity.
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
