package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A message saved as a draft is listed in Drafts and reopens in the editor; sending it with no
 * recipient is refused with the invalid-address error and leaves it unsent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class DraftFlowTest {

  @Test
  public void draftIsSavedReopenedAndNotSentWithoutRecipient() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "menu Compose\ntype to_auto_complete bob@example.com\n"
        + "type email_subject Draft one\ntap save_as_draft\nmenu Change folder\ntap Drafts\n"
        + "tap Draft one\ntype to_auto_complete\ntap send\nquit\n");
    String reopened = shown.substring(shown.lastIndexOf("> tap Draft one"));
    assertTrue(reopened, reopened.contains("== EmailEditor") && reopened.contains("email_subject EditText \"Draft one\""));
    String refused = shown.substring(shown.lastIndexOf("> tap send"));
    assertTrue(refused, refused.contains("The email address is not valid."));
    assertTrue(Phone.relay().mailbox("alice@example.com", "Sent"), !Phone.relay().mailbox("alice@example.com", "Sent").contains("Draft one"));
  }
}
