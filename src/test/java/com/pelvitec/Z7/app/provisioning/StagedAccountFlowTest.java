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
 * The accounts the relay stand-in staged for a phone number show as invitations: grace's (partly
 * staged) offers Save for later (plain sign-in) and Accept (sign-in with her user name, her password
 * typed); frank's (fully staged) is set up by Accept alone, and accepting it again is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class StagedAccountFlowTest {

  private static final String LIST = "tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551230043\ntap next_button\nwait 60 invitation\n";

  @Test
  public void stagedAccountsAreOfferedAndSetUp() throws Exception {
    String shown = Phone.play(LIST + "tap Example Mail (invitation)\ntap Save for later\nkey BACK\ntap Accept\n"
        + "type password wrong\ntap next_button\nwait 60 (300)\ntap OK\ntype password gracepass\ntap next_button\nwait 60 == ProvPost\n"
        + "tap next_button\ntap next_button\ntap next_button\ntap Home\n" + LIST + "tap Office Mail (invitation)\ntap Accept\n"
        + "wait 60 == ProvPost\ntap next_button\ntap next_button\ntap next_button\nwait 60 Ready to go\ntap Home\n"
        + LIST + "tap Office Mail (invitation)\ntap Accept\nquit\n");
    String list = shown.substring(shown.indexOf("> wait 60 invitation"), shown.indexOf("> tap Example Mail"));
    assertTrue(list, list.contains("\"Example Mail (invitation)\"") && list.contains("\"Office Mail (invitation)\""));
    String later = shown.substring(shown.indexOf("> tap Example Mail"), shown.indexOf("> key BACK"));
    assertTrue(later, later.contains("grace@example.com") && later.substring(later.indexOf("> tap Save")).contains("user_name EditText\n"));
    String grace = shown.substring(shown.indexOf("> tap Accept"), shown.indexOf("> tap Home"));
    assertTrue(grace, grace.contains("user_name EditText \"grace@example.com\"") && grace.indexOf("(300)") < grace.indexOf("gracepass")
        && grace.substring(grace.indexOf("gracepass")).contains("\"Account ready\""));
    String frank = shown.substring(shown.indexOf("> tap Office Mail"), shown.lastIndexOf("> tap Home"));
    assertTrue(frank, frank.contains("\"Account ready\"") && frank.contains("frank (Office Mail)") && frank.contains("\"Ready to go\""));
    assertTrue(shown, shown.substring(shown.lastIndexOf("> tap Accept")).contains("== ProvStaged"));
    assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.alreadyProvisioned)));
  }
}
