package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.Z7.provider.AccountContract;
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
    String relogin = "alice (Example Mail): Sign-in needed: enter your password again.";
    String[] seen = {""};
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\nquit\n", () -> {
      // asked again while the account does not need its password (status 4): the relay can reach her
      // client only once it is registered, and the end of a set-up's first sync sets the status back
      waitFor(() -> {
        if (rows(AccountContract.accountsUri, "status", "4") == 0) {
          Phone.relay().requireRelogin("alice@example.com");
        }
        seen[0] = notified();
        return seen[0].contains(relogin);
      });
    });
    // as shown then: the end of the first sync may set the account's status, and its notice, back later
    assertTrue(seen[0] + shown, seen[0].contains(relogin));
  }

  /** Each notification shown, as "title: text|". */
  public static String notified() {
    StringBuilder notified = new StringBuilder();
    for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      notified.append(shadowOf(n).getContentTitle()).append(": ").append(shadowOf(n).getContentText()).append('|');
    }
    return notified.toString();
  }
}
