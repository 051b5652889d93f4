package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.ReloginNotificationFlowTest.notified;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;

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
    String failed = RuntimeEnvironment.getApplication().getString(com.pelvitec.Z7.R.string.im_chat_sending_failed_message);
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "menu Compose\ntype to_auto_complete nobody@example.com,\n"
        + "type email_subject Lost\ntap send\n--\nquit\n", () -> waitFor(() -> notified().contains(failed)));
    assertTrue(notified() + shown, notified().contains(failed));
    String sent = Phone.relay().mailbox("alice@example.com", "Sent");
    assertTrue(sent, !sent.contains("Lost"));
  }
}
