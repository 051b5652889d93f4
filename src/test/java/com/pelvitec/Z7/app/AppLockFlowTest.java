package com.pelvitec.Z7.app;

import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * App lock on the device stand-in: a password chosen in the general settings (a mismatched repeat
 * refused); unlocking the device locks the app (the settings, then an open inbox), the right password
 * unlocks it, and the set number of wrong ones removes the accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AppLockFlowTest {

  @Test
  public void passwordIsChosenLocksUnlocksAndWipesAfterFailures() throws Exception {
    StringBuilder wrong = new StringBuilder();
    for (int i = 1; i <= 10; i++) {
      wrong.append("type password wrong\ntap button_ok\ntap OK\n").append(i == 3 ? "type text_entry email\ntap OK\n" : "");
    }
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "tap Home\n"
        + "menu General settings\ntap Lock with password\n"
        + "type password abcd1\ntype password_repeat abcd2\ntap button_ok\ntap OK\n"
        + "type password_repeat abcd1\ntap button_ok\nintent android.intent.action.USER_PRESENT\n"
        + "type password abcd2\ntap button_ok\ntap OK\ntype password abcd1\ntap button_ok\n"
        + "key BACK\ntap account_name\nintent android.intent.action.USER_PRESENT\n" + wrong + "quit\n");
    int at = 0;
    for (String step : new String[] { "> tap Lock with password\n== AppLockPasswordSelection",
        "The two passwords do not match.", "> tap button_ok\n== GeneralPreferencesActivity",
        "USER_PRESENT pkg=com.pelvitec.Z7 })\n== AppLockPasswordEntry", "9 attempts left", "> tap button_ok\n== GeneralPreferencesActivity",
        "email_list_title TextView \"Inbox\"", "USER_PRESENT pkg=com.pelvitec.Z7 })\n== AppLockPasswordEntry", "One attempt left" }) {
      at = shown.indexOf(step, at);
      assertTrue(step + " not after the former steps in:\n" + shown, at >= 0);
    }
    // the last failure: the screen says the accounts are deleted, the service that it wiped the data
    String wiped = shown.substring(at);
    assertTrue(wiped, wiped.contains("Too many wrong passwords were entered, so your accounts were removed from this phone.")
        && wiped.contains("All accounts and their data were removed from this phone."));
  }
}
