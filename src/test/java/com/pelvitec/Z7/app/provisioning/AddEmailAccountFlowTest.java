package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Adds an email account on the relay stand-in from the home screen, as a person does it on the
 * device stand-in: phone number (validated over HTTP), connector, address and password, result,
 * nickname, services to sync, the new account's tab, home list; its domain locked, the app lock is required.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AddEmailAccountFlowTest {

  /** Adds alice's email account from the home screen, through to the end of the set-up. */
  public static final String ADD_EMAIL_ACCOUNT = "tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551234567\ntap next_button\n"
      + "wait 60 Example Mail\ntap Example Mail\nwait 60 == ProvLogin\ntype user_name alice@example.com\ntype password secret\n"
      + "tap next_button\nwait 60 == ProvPost\ntap next_button\ntap next_button\ntap next_button\n";

  @Test
  public void emailAccountIsAddedAndListedOnTheHomeScreen() throws Exception {
    String shown = Phone.play(ADD_EMAIL_ACCOUNT + "tap Home\n--\nshow\nquit\n", () -> RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent("com.pelvitec.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED").putExtra("app_lock_email_domains", "example.com")));
    assertTrue(shown, shown.contains("== ProvConnectorsList"));
    assertTrue(shown, shown.contains("\"Example Mail\""));
    assertTrue(shown, shown.contains("== ProvPost"));
    assertTrue(shown, shown.contains("title TextView \"alice (Example Mail)\" [selected]")); // the new account's tab opens
    String home = shown.substring(shown.lastIndexOf("> tap Home"));
    assertTrue(home, home.contains("provider_list") && home.contains("alice (Example Mail)")
        && home.contains("account_address TextView \"alice@example.com\""));
    // the phone number was validated (the time is stored only for a number the server confirmed)
    assertTrue(Prefs.getInstance().getLong("msisdn_validated_at_timestamp", -1) > 0);
    // its address, from the login answer, is of a domain the app lock is then required for
    assertTrue(AppLock.isAccountLockPending(RuntimeEnvironment.getApplication()));
  }
}
