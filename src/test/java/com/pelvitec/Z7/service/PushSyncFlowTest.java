package com.pelvitec.Z7.service;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.mail;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Mail that reaches the relay stand-in's store for a signed-in account is pushed to the client,
 * lands in the email provider and raises the new-mail notification, with nobody checking mail; the
 * account is one of Android's accounts too, of the app's account type. A second relay account on
 * the same phone, each listed under its nickname, sends to the first, whose inbox gets it by push.
 * Mail for the first while it is paused (the connection stays up for the second), with a keepalive
 * after it, is held until it is resumed and comes then.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class PushSyncFlowTest {

  @Test
  public void pushedMailLandsInTheProviderAndIsNotified() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\n"
        + "tap title\ntap addAccount\ntap next_button\nwait 60 Example Mail\ntap Example Mail\nwait 60 == ProvLogin\n"
        + "type user_name bob@example.com\ntype password bobpass\ntap next_button\nwait 60 == ProvPost\n"
        + "tap next_button\ntap next_button\ntap next_button\ntap title\ntap bob@example.com\nwait 60 Lunch?\n"
        + "menu Compose\ntype to_auto_complete alice@example.com\ntype email_subject Hello from Bob\ntap send\n--\n"
        + "tap alice (Example Mail)\ntap Hello from Bob\n--\n--\nwait 2\n--\nquit\n",
        () -> {
          Phone.relay().newMail("Dave <dave@example.org>", "alice@example.com", "Lunch on Friday", "At noon?");
          waitFor(() -> mail("_id", "Lunch on Friday"));
        },
        () -> waitFor(() -> { // alice's copy (bob has his own)
          try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EmailsContract.EMAILS_URI, null,
              "subject=? AND account_id=?", new String[] { "Hello from Bob", "1" }, null)) {
            return c.getCount() > 0;
          }
        }),
        () -> {
          Z7App.getInstance().getAccountManager().getAccount(1).pause();
          assertNotNull(waitFor(() -> Phone.relay().isHolding("alice@example.com"))); // its status reached the relay
        },
        () -> {
          Phone.relay().newMail("bob@example.com", "alice@example.com", "While paused", "Later.");
          // a keepalive passes: KeepAliveManager.onIdle posts this, and each account sends its status;
          // a held mail shows nothing to wait for, so the wait 2 after gives a wrong push time to come
          Message.obtain(CallbackDispatcher.getInstance().getHandler(), 43).sendToTarget();
        },
        () -> {
          assertNull(mail("_id", "While paused"));
          Z7App.getInstance().getAccountManager().getAccount(1).unpause();
          assertNotNull(waitFor(() -> mail("_id", "While paused")));
        });
    String home = shown.substring(shown.lastIndexOf("> tap title"), shown.indexOf("> tap bob@example.com"));
    assertTrue(home, home.contains("account_name TextView \"alice (Example Mail)\"") && home.contains("account_name TextView \"bob (Example Mail)\""));
    String read = shown.substring(shown.lastIndexOf("> tap Hello from Bob")); // alice's copy, opened from her inbox
    assertTrue(read, read.contains("== EmailViewer") && read.contains("email_header_name TextView \"alice (Example Mail)\"")
        && read.contains("folder TextView \"Inbox\"") && read.contains("subject TextView \"Hello from Bob\""));
    Context app = RuntimeEnvironment.getApplication();
    Cursor c = app.getContentResolver().query(EmailsContract.EMAILS_URI, new String[] { "subject" }, null, null, null);
    StringBuilder subjects = new StringBuilder();
    while (c != null && c.moveToNext()) {
      subjects.append(c.getString(0)).append('|');
    }
    assertTrue(subjects + shown, subjects.toString().contains("Lunch on Friday"));
    StringBuilder notified = new StringBuilder();
    for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      notified.append(shadowOf(n).getContentText()).append('|');
    }
    assertTrue(notified.toString(), notified.toString().contains("new email"));
    List<android.accounts.Account> accounts = Arrays.asList(android.accounts.AccountManager.get(app).getAccounts());
    assertTrue("no Android account for the email account: " + accounts,
        accounts.contains(new android.accounts.Account("alice@example.com", "com.pelvitec.Z7")));
  }
}
