package com.pelvitec.Z7.app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.AsyncQueries;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An IM account on the relay stand-in, added from the IM front, signs in; bob (played by the
 * stand-in) comes online busy with a status text, which alice's contact list shows; alice sets
 * hers, signs out (offline) and signs in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.DeviceContext.class, AsyncQueries.class})
public class ImSignInFlowTest {

  /** Adds alice's IM account from the IM front; it signs in at once and its contact list tab opens. */
  public static final String ADD_IM_ACCOUNT = "wait 2\nintent com.pelvitec.Z7.ACTION_IM\ntap addAccount\n"
      + "type phone_number 5551234567\ntap next_button\nwait 60 Example IM\ntap Example IM\n"
      + "type user_name alice@example.com\ntype password secret\ntap next_button\nwait 60 Done\ntap next_button\n"
      + "tap alice\nwait 60 Contacts\n";

  @Test
  public void signInPresenceStatusAndSignOut() throws Exception {
    String[] published = new String[1];
    String shown = Phone.play(ADD_IM_ACCOUNT + "tap Contacts\n--\nwait 60 In a meeting\n"
        + "tap statusIcon\ntap Busy\n"
        + "tap status_button\ntype presence_text Lunch\ntap Set\nwait 60 \"Lunch\"\nwait 1\n--\n"
        + "menu Sign out\ntap Yes\nwait 60 titleText TextView \"Offline\"\n"
        + "tap statusIcon\ntap Online\nwait 60 titleText TextView \"Online\"\nwait 1\nquit\n",
        () -> {
          Phone.relay().imSignIn("bob@example.com");
          Phone.relay().imSetPresence("bob@example.com", 3, "In a meeting");
        },
        () -> published[0] = Phone.relay().imPresenceOf("alice@example.com"));
    assertTrue(shown, shown.contains("line1 TextView \"bob@example.com\"\n"
        + "                            line2 TextView \"In a meeting\""));
    assertEquals("3 Lunch", published[0]);
    String signedOut = shown.substring(shown.indexOf("> tap Yes"), shown.indexOf("> tap Online"));
    assertTrue(signedOut, signedOut.contains("titleText TextView \"Offline\""));
    assertTrue(shown, shown.substring(shown.lastIndexOf("> wait 1")).contains("titleText TextView \"Online\""));
    assertTrue(Phone.relay().imPresenceOf("alice@example.com"), Phone.relay().imPresenceOf("alice@example.com").startsWith("1 "));
  }
}
