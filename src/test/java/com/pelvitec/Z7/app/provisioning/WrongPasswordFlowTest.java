package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.R;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-in page refuses an empty address, shows the client's error for a wrong password and
 * stays for another try, which then succeeds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class WrongPasswordFlowTest {

  @Test
  public void emptyAddressIsRefusedAndWrongPasswordCanBeRetried() throws Exception {
    String shown = Phone.play("tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551234567\ntap next_button\nwait 60 Example Mail\n"
        + "tap Example Mail\nwait 60 == ProvLogin\ntype password secret\nkey ENTER\n"
        + "type user_name alice@example.com\ntype password wrong\ntap next_button\nwait 60 (300)\n"
        + "tap OK\ntype password secret\ntap next_button\nwait 60 == ProvPost\nquit\n");
    String empty = shown.substring(shown.indexOf("> key ENTER"), shown.indexOf("> type user_name"));
    assertTrue(empty, empty.contains("== ProvLogin") && empty.contains("next_button Button \"Sign in\" [disabled]"));
    assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.fill_all_values)));
    String wrong = shown.substring(shown.indexOf("> type password wrong"), shown.indexOf("> tap OK"));
    assertTrue(wrong, wrong.contains("[dialog]") && wrong.contains("(300)") && !wrong.contains("== ProvPost"));
    String retry = shown.substring(shown.indexOf("> tap OK"));
    assertTrue(retry, retry.startsWith("> tap OK\n== ProvLogin") && retry.contains("== ProvPost"));
  }
}
