package com.pelvitec.Z7.app;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Manages an email account from the home screen of the device stand-in: its status, a rename (an
 * empty nickname refused), pause and resume, after which the relay reaches the account again: it
 * asks for the password, entered again; check for updates (none, then one offered by the relay stand-in), removal,
 * which takes its calendar and contacts off the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AccountManagementFlowTest {

  @Test
  public void accountIsRenamedPausedResumedCheckedAndRemoved() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "tap Home\n"
        + "menu Pause\ntap im_signout_account_list_item_checkbox\ntap button1\n"
        + "menu Pause\nkey BACK\nmenu Pause\ntap im_signout_account_list_item_checkbox\n"
        + "tap button1\nmenu Pause\nkey BACK\n"
        + "hold account_name\ntap Status details\nwait 60 \"On \"\nkey BACK\n"
        + "--\nhold account_name\ntap Account information\ntype nickname  \ntap save_button\ntap button1\n"
        + "type nickname Alice home\ntap save_button\n"
        + "hold account_name\ntap Enter password again\ntype password secret\ntap next_button\n"
        + "hold account_name\ntap Status details\nwait 60 \"On \"\nkey BACK\n"
        + "menu Check for updates\nwait 60 latest version\ntap button1\n--\nmenu Check for updates\nwait 60 Install it now\ntap button2\n"
        + "hold account_name\ntap Remove account\ntap button1\n--\nshow\nquit\n",
        () -> {
          assertNotNull(waitFor(() -> synced() == 2)); // her event and contact on the phone
          assertTrue(Phone.relay().requireRelogin("alice@example.com"));
          // once the account's row, which its menu reads, says so
          assertNotNull(waitFor(() -> rows(AccountContract.accountsUri, "status", "4") > 0));
        },
        () -> Phone.relay().offerUpgrade(1), () -> assertNotNull(waitFor(() -> rows(AccountContract.accountsUri, "name", "Alice home") == 0)));
    assertNotNull(waitFor(() -> synced() == 0)); // gone with her account
    assertTrue(shown, part(shown, "> wait 60 \"On \"").contains("account_email_status_type TextView \"On \""));
    assertTrue(shown, part(shown, "> tap save_button").contains("Enter a name for the account."));
    assertTrue(shown, part(shown, "> tap save_button\n== EmailFront").contains("account_name TextView \"Alice home\""));
    // the pause dialog each time it opens and after each tap: paused, shown paused, resumed, shown resumed
    StringBuilder states = new StringBuilder();
    for (String line : shown.split("\n")) {
      if (line.contains("im_signout_account_list_item_checkbox CheckBox")) {
        states.append(line.contains("[checked]") ? 'C' : 'U');
      }
    }
    assertEquals(shown, "CUUUCC", states.toString());
    assertTrue(shown, !part(shown, "> menu Pause").contains("Sign out"));
    assertTrue(shown, part(shown, "> wait 60 latest version\n== EmailFront [dialog]").contains("You have the latest version."));
    assertTrue(shown, part(shown, "> wait 60 Install it now\n== ProvUpgrade").contains("A new version is available. Install it now?"));
    assertTrue(shown, part(shown, "> tap Enter password again").contains("== AccountReloginActivity"));
    // signed in again: the account's menu no longer offers to re-enter the password
    assertTrue(shown, !part(shown.substring(shown.lastIndexOf("> hold account_name")), "> hold").contains("Enter password again"));
    assertTrue(shown, part(shown, "> tap Remove account").contains("Remove the account Alice home"));
    String removed = shown.substring(shown.lastIndexOf("> show"));
    assertTrue(removed, removed.contains("provider_list") && !removed.contains("account_name"));
  }

  /** How many of alice's synced rows the phone's calendar and contacts hold: her event, her contact's address. */
  private static int synced() {
    return rows(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE, "Team call")
        + rows(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DATA1, "carol@example.org");
  }

  /** The screen printed after the first command at that point. */
  private static String part(String shown, String from) {
    int start = shown.indexOf(from);
    assertTrue(from + " not in:\n" + shown, start >= 0);
    int end = shown.indexOf("\n> ", start + from.length());
    return shown.substring(start, end < 0 ? shown.length() : end);
  }
}
