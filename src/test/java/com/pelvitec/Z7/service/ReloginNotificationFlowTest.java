package com.pelvitec.Z7.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * When the relay ends an account's login (the relay stand-in's relogin request), the account needs
 * its password again and the relogin notification names it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class ReloginNotificationFlowTest {

  @Test
  public void endedLoginRaisesTheReloginNotification() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\nwait 2\nquit\n",
        () -> Phone.relay().requireRelogin("alice@example.com"));
    Context app = RuntimeEnvironment.getApplication();
    StringBuilder notified = new StringBuilder();
    for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      notified.append(shadowOf(n).getContentTitle()).append(": ").append(shadowOf(n).getContentText()).append('|');
    }
    assertTrue(notified + shown, notified.toString().contains("alice (Example Mail): Sign-in needed: enter your password again."));
  }
}
