package com.pelvitec.Z7.app.provisioning;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.stub.phone.Phone;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Adds a work account on the ActiveSync stand-in from the home screen, as a person does it on the
 * device stand-in: the work connector, the server URL, user name and password, the system's
 * device-administrator screen the policy asks for, the device's screen for a new password (one too
 * short is refused there, and none set fails the sign-in), result, nickname, services, then the
 * account's inbox. BACK while it signs in (the server holding it) asks whether to cancel; a server address
 * without "http" is refused under its own title; an address where nothing listens is passed again
 * after BACK and fails its sign-in with a connection error that leaves the sign-in page usable, and
 * again on a second try (the failed attempt leaves no account behind). dave's work account (no
 * policy) is added next to carol's, after a wrong password, and removed, which leaves carol's policy
 * in force.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AddWorkAccountFlowTest {

  /** Adds carol's work account and ends on the home screen's account list. */
  public static final String ADD_WORK_ACCOUNT = "tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551234567\ntap next_button\n"
      + "wait 60 Work Mail\ntap Work Mail\ntap owa\ntype owa_url $EAS\ntap next_button\n"
      + "type user_name carol\ntype password carolpass\ntap next_button\nwait 60 Activate\n"
      + "tap Activate\nwait 60 new device password\ntype edit 1234\ntap OK\nwait 60 == ProvPost\ntap next_button\ntap next_button\ntap next_button\ntap Home\n";

  @Test
  public void workAccountIsAddedWithItsPolicyAndFoldersSynced() throws Exception {
    String shown = Phone.play(ADD_WORK_ACCOUNT.replace("carolpass\ntap next_button\n", "carolpass\n--\ntap next_button\nkey BACK\ntap No\n--\n")
        .replace("type owa_url $EAS", "type owa_url mail.work.example\ntap next_button\ntap OK\n"
        + "type owa_url http://127.0.0.1:1\ntap next_button\nwait 60 == ProvLogin\nkey BACK\ntap next_button\nwait 60 == ProvLogin\n"
        + "type user_name carol\ntype password carolpass\ntap next_button\nwait 60 Connection refused\ntap OK\n"
        + "--\ntap next_button\nwait 60 Connection refused\ntap OK\nkey BACK\ntype owa_url $EAS")
        .replace("type edit 1234\n", "type edit abc\ntap OK\ntap Cancel\nwait 60 Device password required\ntap OK\n"
        + "tap next_button\nwait 60 new device password\ntype edit 1234\n")
        + ADD_WORK_ACCOUNT.replace("type phone_number 5551234567\n", "").replace("carol\ntype password carolpass",
            "dave\ntype password wrong\ntap next_button\nwait 60 Sign-in failed\ntap OK\ntype password davepass")
        .replace("wait 60 Activate\ntap Activate\nwait 60 new device password\ntype edit 1234\ntap OK\n", "")
        + "hold dave\ntap Remove account\ntap button1\nwait 60 !dave\ntap carol\nwait 60 Quarterly report\nquit\n",
        // the failed attempt's account is removed (a task of its own) before the same address is tried again
        () -> waitFor(() -> rows(AccountContract.accountsUri, "url", "http://127.0.0.1:1") == 0),
        // the server holds carol's sign-in until BACK and No are given, so that it is pending then
        () -> Phone.eas().hold(true), () -> Phone.eas().hold(false));
    String invalid = shown.substring(shown.indexOf("> type owa_url mail.work.example"), shown.indexOf("> tap OK"));
    assertTrue(invalid, invalid.contains("alertTitle DialogTitle \"Invalid server address\"") && invalid.contains("The server address is not valid."));
    String again = shown.substring(shown.indexOf("> key BACK"), shown.indexOf("> type user_name"));
    assertTrue(again, again.contains("> wait 60 == ProvLogin\n== ProvLogin"));
    String retried = shown.substring(shown.lastIndexOf("> wait 60 Connection refused"),
        shown.indexOf("> tap OK", shown.lastIndexOf("> wait 60 Connection refused")));
    assertTrue(retried, retried.contains("alertTitle DialogTitle \"Connection error\""));
    String refused = shown.substring(shown.indexOf("> wait 60 Connection refused"),
        shown.indexOf("> type owa_url", shown.indexOf("> wait 60 Connection refused")));
    assertTrue(refused, refused.contains("\"Connection error\"") && refused.contains("> tap OK\n== ProvLogin"));
    assertTrue(shown, shown.substring(shown.lastIndexOf("> key BACK")).contains("alertTitle DialogTitle \"Cancel sign-in?\""));
    assertTrue(shown, shown.contains("== ProvOWA"));
    // asked for carol's policy only: dave's failed sign-in left the app the device administrator
    String dave = shown.substring(shown.indexOf("> type password davepass"));
    assertTrue(shown, shown.contains("== DeviceAdmin") && !dave.contains("== DeviceAdmin") && !dave.contains("new device password"));
    assertTrue(PolicyFactory.getInstance().isActive());
    // carol's password rules, set on the device before she signed in, and kept through dave's
    // sign-in and removal; a password too short or none set let her account go no further
    String weak = shown.substring(shown.indexOf("> type edit abc"), shown.indexOf("> tap next_button", shown.indexOf("> type edit abc")));
    assertTrue(weak, weak.contains("at least 4 characters") && !weak.contains("== ProvPost")
        && weak.contains("\"Device password required to sign in to this account\"\n          buttonPanel ScrollView\n              button1 Button \"OK\"\n> tap OK\n== ProvLogin"));
    DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
    assertEquals(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, dpm.getPasswordQuality(null));
    assertEquals(4, dpm.getPasswordMinimumLength(null));
    assertEquals(900000, dpm.getMaximumTimeToLock(null));
    assertTrue(shown, shown.contains("Your Work Mail account is set up."));
    String home = shown.substring(shown.lastIndexOf("> tap Home"));
    assertTrue(home, home.contains("provider_list") && home.contains("account_address TextView \"carol\"")
        && home.contains("account_address TextView \"dave\""));
    // the folders were synced: the account opens on its inbox with the stand-in's mail
    String inbox = shown.substring(shown.lastIndexOf("> tap carol"));
    assertTrue(inbox, inbox.contains("\"Inbox\"") && inbox.contains("\"Quarterly report\""));
    // carol's (the refused sign-ins' accounts and dave's were removed)
    List accounts = Z7App.getInstance().getService().getEasAccounts();
    EasAccount account = (EasAccount) accounts.get(0);
    assertEquals(4, account.sendPendingTransmissions().getPolicy().getPolicy().getMinPasswordLength());
  }
}
