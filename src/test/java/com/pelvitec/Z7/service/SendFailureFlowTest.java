package com.pelvitec.Z7.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvitec.Z7.app.email.EmailListFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A mail to a mailbox that the relay stand-in's domain lacks is refused for good: the send-failure
 * notification is raised, and nothing is delivered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class SendFailureFlowTest {

  @Test
  public void refusedMailIsNotified() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "menu Compose\ntype to_auto_complete nobody@example.com,\n"
        + "type email_subject Lost\ntap send\nwait 10\nquit\n");
    Context app = RuntimeEnvironment.getApplication();
    String failed = app.getString(com.pelvitec.Z7.R.string.im_chat_sending_failed_message);
    StringBuilder notified = new StringBuilder();
    for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
      notified.append(shadowOf(n).getContentText()).append('|');
    }
    assertTrue(notified + shown, notified.toString().contains(failed));
    String sent = Phone.relay().mailbox("alice@example.com", "Sent");
    assertTrue(sent, !sent.contains("Lost"));
  }
}
