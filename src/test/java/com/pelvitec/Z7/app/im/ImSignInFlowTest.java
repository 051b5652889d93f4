package com.pelvitec.Z7.app.im;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.provider.PresenceContract;
import com.pelvitec.stub.phone.AsyncQueries;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An IM account on the relay stand-in, added from IM's launcher entry, signs in; bob (played by the
 * stand-in) comes online, then goes busy with a status text while alice's contact list is away,
 * which the list shows on return, then invisible (offline to her, as dave signs in); alice sets
 * hers, signs out back from a chat (offline), signs in again back from a search (her status text
 * kept) and sets another while online.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.DeviceContext.class, AsyncQueries.class})
public class ImSignInFlowTest {

  /** Adds alice's IM account from IM's launcher entry; it signs in at once and its contact list tab opens. */
  public static final String ADD_IM_ACCOUNT = "launch IM\ntap addAccount\nwait 60 == ProvPhone\n"
      + "type phone_number 5551234567\ntap next_button\nwait 60 Example IM\ntap Example IM\n"
      + "type user_name alice@example.com\ntype password secret\ntap next_button\nwait 60 Done\ntap next_button\n"
      + "tap alice\nwait 60 Contacts\n";

  @Test
  public void signInPresenceStatusAndSignOut() throws Exception {
    String[] published = new String[1];
    String shown = Phone.play(ADD_IM_ACCOUNT + "tap Contacts\n--\nwait 60 line2 TextView \"Online\"\n"
        + "menu Invite contact\n--\nkey BACK\nwait 60 In a meeting\n--\nwait 60 line2 TextView \"Online\"\n"
        + "tap statusIcon\ntap Busy\n"
        + "tap status_button\ntype presence_text Lunch\ntap Set\nwait 60 \"Lunch\"\n--\n"
        + "tap bob@example.com\nkey BACK\nmenu Sign out\ntap Yes\nwait 60 titleText TextView \"Offline\"\n"
        + "type im_search_edit car\ntap searchButton\nkey BACK\nwait 60 titleText TextView \"Lunch\"\n"
        + "tap status_button\ntype presence_text Back\ntap Set\nwait 60 titleText TextView \"Back\"\n--\nquit\n",
        () -> Phone.relay().imSignIn("bob@example.com"),
        () -> {
          Phone.relay().imSetPresence("bob@example.com", 3, "In a meeting");
          waitFor(() -> rows(PresenceContract.presenceUri, "status", "In a meeting") > 0); // in while the list is away
        },
        () -> {
          Phone.relay().imSetPresence("bob@example.com", 6, "Hiding");
          Phone.relay().imSignIn("dave@example.com"); // pushed after bob's presence: shows once that is in
        },
        () -> {
          waitFor(() -> "3 Lunch".equals(Phone.relay().imPresenceOf("alice@example.com")));
          published[0] = Phone.relay().imPresenceOf("alice@example.com");
        },
        () -> waitFor(() -> "1 Back".equals(Phone.relay().imPresenceOf("alice@example.com"))));
    assertTrue(shown, shown.contains("line1 TextView \"bob@example.com\"\n"
        + "                            line2 TextView \"In a meeting\""));
    String invisible = shown.substring(shown.lastIndexOf("> wait 60 line2"), shown.indexOf("> tap statusIcon"));
    assertTrue(invisible, invisible.contains("line1 TextView \"bob@example.com\"\n"
        + "                            line2 TextView \"Offline\""));
    assertEquals("3 Lunch", published[0]);
    String signedOut = shown.substring(shown.indexOf("> tap Yes"), shown.indexOf("> type im_search_edit"));
    assertTrue(signedOut, signedOut.contains("titleText TextView \"Offline\""));
    assertTrue(shown, shown.substring(shown.lastIndexOf("> wait")).contains("titleText TextView \"Back\""));
    assertEquals("1 Back", Phone.relay().imPresenceOf("alice@example.com"));
  }
}
