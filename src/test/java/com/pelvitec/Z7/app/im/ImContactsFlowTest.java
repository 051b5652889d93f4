package com.pelvitec.Z7.app.im;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.stub.phone.AsyncQueries;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Alice's contact list: dave is removed, invited again (Done stays disabled for an unfinished
 * address) and accepts (played by the relay stand-in), then blocked (his message does not reach
 * alice) and unblocked (his next one does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.DeviceContext.class, AsyncQueries.class})
public class ImContactsFlowTest {

  @Test
  public void removeInviteAcceptBlockUnblock() throws Exception {
    String shown = Phone.play(ImSignInFlowTest.ADD_IM_ACCOUNT + "tap Contacts\n--\n"
        + "hold dave@example.com\ntap Remove contact\ntap Yes\n--\nshow\nhold dave@example.com\n"
        + "menu Invite contact\ntype email erin@\ntap invite\ntype email dave@example.com\ntap invite\n--\nwait 60 line2 TextView \"Online\"\n"
        + "hold dave@example.com\ntap Block\ntap Yes\nwait 60 Blocked\n--\n"
        + "hold dave@example.com\ntap Unblock\ntap Yes\n--\nwait 60 line2 TextView \"Online\"\ntap dave@example.com\nwait 60 \"Again\"\nquit\n",
        () -> waitFor(() -> rows(ContactContract.contactsUri, "username", "dave@example.com") > 0),
        () -> waitFor(() -> rows(ContactContract.contactsUri, "username", "dave@example.com") == 0),
        () -> {
          Phone.relay().imSignIn("dave@example.com");
          Phone.relay().imAccept("dave@example.com", "alice@example.com");
        },
        () -> {
          assertNotNull(waitFor(() -> Phone.relay().isImBlocked("alice@example.com", "dave@example.com")));
          Phone.relay().imSend("dave@example.com", "alice@example.com", "Psst");
        },
        () -> {
          assertNotNull(waitFor(() -> !Phone.relay().isImBlocked("alice@example.com", "dave@example.com")));
          Phone.relay().imSend("dave@example.com", "alice@example.com", "Again");
        });
    assertTrue(shown, shown.contains("> hold dave@example.com\nerror: java.lang.IllegalArgumentException: nothing shows dave@example.com"));
    assertTrue(shown, shown.contains("> tap invite\n== AddContactActivity"));
    String dave = "line1 TextView \"dave@example.com\"\n                            line2 TextView ";
    int accepted = shown.indexOf(dave + "\"Online\"", shown.indexOf("> tap invite"));
    int blocked = shown.indexOf(dave + "\"Blocked\"");
    int unblocked = shown.lastIndexOf(dave + "\"Online\"");
    assertTrue(shown, accepted > 0 && blocked > accepted && unblocked > blocked);
    String chat = shown.substring(shown.lastIndexOf("== NewChatActivity"));
    assertTrue(chat, chat.contains("\"Again\"") && !chat.contains("Psst"));
  }
}
