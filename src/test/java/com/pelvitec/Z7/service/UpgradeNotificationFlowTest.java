package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.R;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The upgrade check the app makes as an account set-up begins finds the optional upgrade the
 * relay stand-in offers, and shows it as the upgrade notification; opened, its download fails while
 * the relay withdraws it, is tried again and handed to the installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class UpgradeNotificationFlowTest {

  @Test
  public void upgradeFoundWhenSetUpBeginsIsNotifiedAndDownloaded() throws Exception {
    System.setProperty("relay.upgradeType", "1");
    Context app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    String shown;
    try {
      shown = Phone.play("tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551234567\ntap next_button\n"
          + "--\nwait 60 Install it now?\n--\ntap button1\nwait 60 Try again\n--\ntap Try again\nwait 60 Installing\nquit\n",
          // tapped: the system starts its intent in a new task
          () -> app.startActivity(shadowOf(waitFor(() -> shadowOf(notifications).getNotification(1000)).contentIntent).getSavedIntent()
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)),
          () -> Phone.relay().offerUpgrade(-1), () -> Phone.relay().offerUpgrade(1));
    } finally {
      System.clearProperty("relay.upgradeType");
    }
    assertTrue(shown, shown.contains("== ProvUpgrade [dialog]") && shown.contains("button1 Button \"Try again\""));
    assertEquals("application/vnd.android.package-archive", Phone.sentOut.getType());
    // the upgrade group's notification (id 1000): an optional upgrade's text, and it opens the upgrade of that type
    Notification n = shadowOf(notifications).getNotification(1000);
    assertNotNull(shown, n);
    assertEquals(app.getString(R.string.user_messages_upgrade_available_title), String.valueOf(shadowOf(n).getContentTitle()));
    assertEquals(app.getString(R.string.user_messages_optional_upgrade), String.valueOf(shadowOf(n).getContentText()));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("com.pelvitec.Z7.ACTION_PROV_UPGRADE", open.getAction());
    assertEquals(1, open.getIntExtra("upg_type", -1));
  }
}
