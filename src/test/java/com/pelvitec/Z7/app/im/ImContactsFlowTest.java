package com.pelvitec.Z7.app.im;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.Z7.provider.PresenceContract;
import com.pelvitec.stub.phone.AsyncQueries;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Alice's contact list: bob (played by the relay stand-in) has invited her, which she is asked as
 * she signs in (a notification, and a tap on his row asks); she allows it, and each sees the other
 * online. dave is removed, invited again (Done stays disabled for an unfinished address) and
 * accepts, then blocked (his message does not reach alice) and unblocked (his next one does). bob
 * invites her again while she is online; she declines, and he is off her list, his showing her not accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.DeviceContext.class, AsyncQueries.class})
public class ImContactsFlowTest {

  @Test
  public void removeInviteAcceptBlockUnblock() throws Exception {
    ShadowNotificationManager bar = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE));
    String[] asked = new String[1];
    boolean[] seen = new boolean[1];
    String shown = Phone.play("--\n" + ImSignInFlowTest.ADD_IM_ACCOUNT + "tap Contacts\nwait 60 bob@example.com\n--\n"
        + "tap bob@example.com\ntap Allow\nwait 60 line2 TextView \"Online\"\n--\n"
        + "hold dave@example.com\ntap Remove contact\ntap Yes\n--\nshow\nhold dave@example.com\n"
        + "menu Invite contact\ntype email erin@\ntap invite\ntype email dave@example.com\ntap invite\n--\nwait 60 line2 TextView \"Online\"\n"
        + "hold dave@example.com\ntap Block\ntap Yes\nwait 60 Blocked\n--\n"
        + "hold dave@example.com\ntap Unblock\ntap Yes\n--\nwait 60 line2 TextView \"Online\"\ntap dave@example.com\nwait 60 \"Again\"\n--\n"
        + "key BACK\ntap bob@example.com\ntap Decline\n--\nshow\nquit\n",
        () -> {
          Phone.relay().imSignIn("bob@example.com");
          Phone.relay().imInvite("bob@example.com", "alice@example.com"); // she gets it as she signs in
        },
        () -> asked[0] = String.valueOf(shadowOf(waitFor(() -> bar.getAllNotifications().isEmpty() ? null
            : bar.getAllNotifications().get(0))).getContentText()),
        () -> {
          seen[0] = waitFor(() -> Phone.relay().isImSeen("alice@example.com", "bob@example.com")) != null;
          Phone.relay().imSetPresence("bob@example.com", 7, null); // bob signs off: only dave comes online below
          waitFor(() -> rows(PresenceContract.presenceUri, "mode=7 AND contact", "bob@example.com") > 0);
        },
        () -> waitFor(() -> rows(ContactContract.contactsUri, "username", "dave@example.com") == 0),
        () -> {
          Phone.relay().imSignIn("dave@example.com");
          waitFor(() -> Phone.relay().isImAsked("dave@example.com", "alice@example.com")); // her invitation reached him
          Phone.relay().imAccept("dave@example.com", "alice@example.com");
        },
        () -> {
          assertNotNull(waitFor(() -> Phone.relay().isImBlocked("alice@example.com", "dave@example.com")));
          Phone.relay().imSend("dave@example.com", "alice@example.com", "Psst");
        },
        () -> {
          assertNotNull(waitFor(() -> !Phone.relay().isImBlocked("alice@example.com", "dave@example.com")));
          Phone.relay().imSend("dave@example.com", "alice@example.com", "Again");
        },
        () -> {
          Phone.relay().imInvite("bob@example.com", "alice@example.com"); // while she is online
          waitFor(() -> rows(ContactContract.contactsUri, "fromSubscriptionStatus=3 AND username", "bob@example.com") > 0);
        },
        // gone from her list, and her answer has reached the relay (sent after the list's change)
        () -> waitFor(() -> rows(ContactContract.contactsUri, "username", "bob@example.com") == 0
            && Phone.relay().isImDeclined("alice@example.com", "bob@example.com")));
    assertTrue(shown, shown.contains("> hold dave@example.com\nerror: java.lang.IllegalArgumentException: nothing shows dave@example.com"));
    assertTrue(shown, shown.contains("> tap invite\n== AddContactActivity"));
    String dave = "line1 TextView \"dave@example.com\"\n                            line2 TextView ";
    int accepted = shown.indexOf(dave + "\"Online\"", shown.indexOf("> tap invite"));
    int blocked = shown.indexOf(dave + "\"Blocked\"");
    int unblocked = shown.lastIndexOf(dave + "\"Online\"");
    assertTrue(shown, accepted > 0 && blocked > accepted && unblocked > blocked);
    assertEquals("bob@example.com wants to add you as a contact", asked[0]);
    String bob = "line1 TextView \"bob@example.com\"\n                            line2 TextView ";
    assertTrue(shown, shown.indexOf("> tap bob@example.com\n== ImFront [dialog]") < shown.indexOf("> tap Allow")
        && shown.lastIndexOf("> tap bob@example.com\n== ImFront [dialog]") > shown.indexOf("> key BACK"));
    assertTrue(shown, shown.substring(shown.indexOf("> tap Allow")).contains(bob + "\"Online\"") && seen[0]);
    String declined = shown.substring(shown.lastIndexOf("> show"));
    assertTrue(declined, declined.contains("\"carol\"") && !declined.contains("bob@"));
    assertTrue(Phone.relay().isImDeclined("alice@example.com", "bob@example.com"));
    String chat = shown.substring(shown.lastIndexOf("== NewChatActivity"));
    assertTrue(chat, chat.contains("\"Again\"") && !chat.contains("Psst"));
  }
}
