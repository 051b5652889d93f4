package com.pelvitec.Z7.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Mail that reaches the relay stand-in's store for a signed-in account is pushed to the client,
 * lands in the email provider and raises the new-mail notification, with nobody checking mail; the
 * account is one of Android's accounts too, of the app's account type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class PushSyncFlowTest {

  @Test
  public void pushedMailLandsInTheProviderAndIsNotified() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\nwait 3\nquit\n",
        () -> Phone.relay().newMail("Dave <dave@example.org>", "alice@example.com", "Lunch on Friday", "At noon?"));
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
    StringBuilder accounts = new StringBuilder();
    for (android.accounts.Account a : android.accounts.AccountManager.get(app).getAccounts()) {
      accounts.append(a).append('|');
    }
    assertTrue("no Android account for the email account: " + accounts, accounts.toString().contains("name=alice@example.com, type=com.pelvitec.Z7"));
  }
}
