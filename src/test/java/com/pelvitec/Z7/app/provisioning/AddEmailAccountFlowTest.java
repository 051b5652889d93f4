package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Adds an email account on the relay stand-in from the home screen, as a person does it on the
 * device stand-in: phone number, connector, address and password, result, nickname, home list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AddEmailAccountFlowTest {

  @Test
  public void emailAccountIsAddedAndListedOnTheHomeScreen() throws Exception {
    String shown = Phone.play("wait 3\ntap addAccount\ntype phone_number 5551234567\ntap next_button\nwait 12\n"
        + "tap Example Mail\nwait 1\ntype user_name alice@example.com\ntype password secret\n"
        + "tap next_button\nwait 20\ntap next_button\ntap next_button\nwait 2\n"
        + "tap Email fixed view home\nquit\n");
    assertTrue(shown, shown.contains("== ProvConnectorsList"));
    assertTrue(shown, shown.contains("\"Example Mail\""));
    assertTrue(shown, shown.contains("== ProvPost"));
    String home = shown.substring(shown.lastIndexOf("> tap Email fixed view home"));
    assertTrue(home, home.contains("provider_list") && home.contains("alice (example.com)"));
  }
}
