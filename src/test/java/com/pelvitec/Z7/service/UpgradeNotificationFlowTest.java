package com.pelvitec.Z7.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The upgrade check the app makes as an account set-up begins finds the optional upgrade the
 * relay stand-in offers, and shows it as the upgrade notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class UpgradeNotificationFlowTest {

  @Test
  public void upgradeFoundWhenSetUpBeginsIsNotified() throws Exception {
    System.setProperty("relay.upgradeType", "1");
    String shown;
    try {
      shown = Phone.play("wait 3\ntap addAccount\ntype phone_number 5551234567\ntap next_button\nwait 4\nquit\n");
    } finally {
      System.clearProperty("relay.upgradeType");
    }
    Context app = RuntimeEnvironment.getApplication();
    StringBuilder notified = new StringBuilder();
    for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      notified.append(shadowOf(n).getContentTitle()).append(": ").append(shadowOf(n).getContentText()).append('|');
    }
    assertTrue(notified + shown, notified.toString().toLowerCase().contains("update available"));
  }
}
