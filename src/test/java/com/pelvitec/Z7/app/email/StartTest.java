package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.stub.phone.Phone;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start as a phone does it: the manifest's launcher, its home tab, the service bound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class StartTest {

  @Test
  public void launcherOpensOnTheHomeTabWithTheServiceBound() throws Exception {
    Application app = Phone.prepare();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
    assertEquals(EmailFront.class.getName(), launcher.activityInfo.name);

    EmailFront front = Robolectric.buildActivity(EmailFront.class, main).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    Activity home = front.getCurrentActivity();
    assertTrue("the home tab runs the account home", home instanceof EmailHomeActivity);
    ListView accounts = (ListView) home.findViewById(R.id.provider_list);
    assertNotNull("home tab shows its account list", accounts);
    assertEquals(0, accounts.getCount());
    assertEquals(View.VISIBLE, home.findViewById(R.id.addAccount).getVisibility());
    assertTrue("the app bound Z7Service", Phone.isBound(Z7Service.class));
  }
}
