package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelvitec.Z7.R;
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
 * App lock: an email account of a locked domain makes a password required, and then a too short
 * one is refused (choosing, locking, unlocking and the wipe are driven in AppLockFlowTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

  @Test
  public void lockedDomainRequiresAPasswordOfTheMinimumLength() throws Exception {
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
    submit(selection, "abcd1", "abcd1");
    assertTrue(selection.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
    assertTrue(AppLock.hasPassword(selection));
  }

  /** Types the password and its repeat and presses OK. */
  private static void submit(Activity screen, String password, String repeat) {
    ((EditText) screen.findViewById(R.id.password)).setText(password);
    ((EditText) screen.findViewById(R.id.password_repeat)).setText(repeat);
    screen.findViewById(R.id.button_ok).performClick();
  }
}
