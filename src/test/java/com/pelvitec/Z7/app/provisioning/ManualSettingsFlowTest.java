package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An account whose mail server the relay stand-in cannot find from the address: the client asks
 * for the server settings (ProvOther); a server that is not found either brings back the choice of
 * server type, and the right one signs in. Each try on the same screen ends: signing in again
 * after BACK to the sign-in page, and a second empty server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class ManualSettingsFlowTest {

  @Test
  public void serverSettingsAreAskedForAndUsed() throws Exception {
    String shown = Phone.play("tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551234567\ntap next_button\nwait 60 Example Mail\n"
        + "tap Example Mail\nwait 60 == ProvLogin\ntype user_name dave@example.com\ntype password davepass\n"
        + "tap next_button\nwait 60 == ProvOther\nkey BACK\ntap next_button\nwait 60 == ProvOther\n"
        + "type server \ntap next_button\ntap next_button\ntap next_button\nwait 60 Choose the type\n"
        + "tap IMAP\ntype server \ntap next_button\ntap next_button\ntap next_button\nwait 60 Choose the type\n"
        + "tap IMAP\ntype server imap.dave.example\ntap next_button\ntap next_button\ntap next_button\nwait 60 == ProvPost\ntap next_button\nquit\n");
    // signing in again from the sign-in page asks for the settings again
    String again = shown.substring(shown.indexOf("> key BACK"), shown.indexOf("> type server"));
    assertTrue(again, again.contains("== ProvLogin") && again.substring(again.lastIndexOf("> wait")).contains("\n== ProvOther"));
    // the empty server, twice: each try brings back the choice of server type
    String first = shown.substring(shown.indexOf("> wait 60 Choose the type"), shown.indexOf("> tap IMAP"));
    assertTrue(first, first.contains("== ProvOther") && !first.contains("Signing in"));
    String second = shown.substring(shown.lastIndexOf("> wait 60 Choose the type"), shown.lastIndexOf("> tap IMAP"));
    assertTrue(second, second.contains("== ProvOther") && !second.contains("Signing in"));
    String after = shown.substring(shown.indexOf("> type user_name dave"));
    assertTrue(after, after.contains("== ProvOther") && after.contains("incoming_server TextView \"imap.dave.example:143\""));
    // the address typed as the user name: the outgoing server's default, the review's Email row, the nickname
    assertTrue(after, after.contains("outgoing_server TextView \"smtp.example.com:25\"") && after.contains("email TextView \"dave@example.com\"")
        && after.contains("nickname EditText \"dave (example.com)\""));
    assertTrue(after, after.indexOf("== ProvPost") > after.indexOf("== ProvOther"));
  }
}
