package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.provisioning.TransportAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * App lock: an email account of a locked domain makes a password required; a too short or
 * mismatched one is refused, the app locks when the device is unlocked, the right one unlocks it,
 * and the set number of failures wipes the accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

  @Test
  public void passwordIsCheckedUnlocksAndWrongOnesWipeTheAccounts() throws Exception {
    BoundZ7Service.start();
    AccountCache accounts = Z7App.getInstance().getService().getAccountStore();
    Account2 account = accounts.createAccount((short) 1, "work");
    account.email = "me@corp.example";
    account.getConnection().setEndpoint(new TransportAddress("1-1-100"));
    accounts.saveAccount(account);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pelvitec.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED")
        .putExtra("app_lock_email_domains", "corp.example"));
    BoundZ7Service.idle();
    assertTrue(AppLock.isAccountLockPending(RuntimeEnvironment.getApplication()));

    AppLockPasswordSelection selection = Robolectric.buildActivity(AppLockPasswordSelection.class).setup().get();
    submit(selection, "a1", "a1");
    assertFalse(AppLock.hasPassword(selection));
    assertEquals(selection.getString(R.string.lockplugin_error_invalid_password_min_length).replace("{0}", "4"),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    submit(selection, "abcd1", "abcd2");
    assertFalse(AppLock.hasPassword(selection));
    assertEquals(selection.getString(R.string.lockplugin_error_repeat_password_doesnt_match),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    submit(selection, "abcd1", "abcd1");
    assertTrue(selection.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());

    // the device is unlocked: the next lockable screen asks for the password
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    BoundZ7Service.idle();
    AppLockPasswordSelection change = Robolectric.buildActivity(AppLockPasswordSelection.class,
        new Intent(RuntimeEnvironment.getApplication(), AppLockPasswordSelection.class)
            .putExtra("extra_launch_type_change_password", true)).setup().get();
    assertEquals(AppLockPasswordEntry.class.getName(),
        shadowOf(change).getNextStartedActivity().getComponent().getClassName());
    AppLockPasswordEntry entry = Robolectric.buildActivity(AppLockPasswordEntry.class).setup().get();
    submit(entry, "abcd1", null);
    assertTrue(entry.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
    assertFalse(AppLock.isValidationRequested());

    entry = Robolectric.buildActivity(AppLockPasswordEntry.class).setup().get();
    int attempts = entry.getResources().getInteger(R.integer.settings_client_attempts_before_accounts_deleted);
    for (int i = 0; i < attempts; i++) {
      submit(entry, "wrong" + i, null);
    }
    BoundZ7Service.idle();
    assertFalse(entry.isFinishing());
    assertFalse(AppLock.hasPassword(entry));
    Cursor c = entry.getContentResolver().query(AccountContract.accountsUri, new String[] { "account_id" }, null, null, null);
    try {
      assertEquals(0, c.getCount());
    } finally {
      c.close();
    }
  }

  /** Types the password (and its repeat, on the selection screen) and presses OK. */
  private static void submit(Activity screen, String password, String repeat) {
    ((EditText) screen.findViewById(R.id.password)).setText(password);
    if (repeat != null) {
      ((EditText) screen.findViewById(R.id.password_repeat)).setText(repeat);
    }
    screen.findViewById(R.id.button_ok).performClick();
  }
}
