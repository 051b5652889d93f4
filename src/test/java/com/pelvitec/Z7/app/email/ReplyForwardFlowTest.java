package com.pelvitec.Z7.app.email;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A reply and a forward from the message viewer arrive in Bob's Inbox on the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class ReplyForwardFlowTest {

  @Test
  public void replyAndForwardArrive() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "tap Welcome\nmenu Reply\ntap send\nkey BACK\n"
        + "tap Minutes of Monday\nmenu Forward\ntype to_auto_complete bob@example.com\ntap send\n--\nquit\n",
        () -> waitFor(() -> Phone.relay().mailbox("bob@example.com", "Inbox").contains("| Re: Welcome |")
            && Phone.relay().mailbox("bob@example.com", "Inbox").contains("| Fwd: Minutes of Monday |")));
    String reply = shown.substring(shown.indexOf("> menu Reply"));
    assertTrue(reply, reply.contains("to_auto_complete MultiAutoCompleteTextView \"Bob Example <bob@example.com>"));
    assertTrue(reply, reply.contains("Sent December 1, 2026 9:30")); // the quoted header's date and time
    String inbox = Phone.relay().mailbox("bob@example.com", "Inbox");
    assertTrue(inbox, inbox.contains("| Re: Welcome |"));
    assertTrue(inbox, inbox.contains("| Fwd: Minutes of Monday | minutes.txt (182)"));
  }
}
