package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.provisioning.TransportAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Account management from the home screen: status details, rename, re-enter the password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {
  private Account2 account;

  @Before
  public void setUp() throws Exception {
    // the screens' one ServiceClient per process must not be a former test's, bound to its app
    ServiceClient.instance = null;
    BoundZ7Service.start();
    // the engine starts on the service's handler thread; the app says when the service runs
    for (int i = 0; i < 200 && !Z7App.getInstance().isLoggedIn(); i++) {
      BoundZ7Service.idle();
    }
    // the app's one ServiceClient, made by its first screen, registers with the running service
    ServiceClient.getInstance(null);
    BoundZ7Service.idle();
    AccountCache accounts = Z7App.getInstance().getService().getAccountStore();
    account = accounts.createAccount((short) 1, "home");
    account.username = "me@home.example";
    account.getConnection().setEndpoint(new TransportAddress("1-1-100"));
    accounts.saveAccount(account);
    // what a finished login does: the account's handler and stores are opened
    account.openServiceHandler();
    account.getDataStore();
  }

  private Intent forAccount(Class<?> screen) {
    return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("account_id", account.accountId)
        .putExtra("name", "home").putExtra("name_id", "home").putExtra("scope", 1)
        .putExtra("username", account.username);
  }

  @Test
  public void statusDetailsShowTheServiceAnswer() throws Exception {
    AccountDetailsActivity details = Robolectric.buildActivity(AccountDetailsActivity.class,
        forAccount(AccountDetailsActivity.class)).setup().get();
    for (int i = 0; i < 50 && details.findViewById(R.id.layout_body).getVisibility() != View.VISIBLE; i++) {
      BoundZ7Service.idle();
    }
    assertEquals(View.VISIBLE, details.findViewById(R.id.layout_body).getVisibility());
    assertEquals("home", ((TextView) details.findViewById(R.id.acc_nickname)).getText().toString());
  }

  @Test
  public void reloginStoresTheNewPassword() throws Exception {
    AccountReloginActivity relogin = Robolectric.buildActivity(AccountReloginActivity.class,
        forAccount(AccountReloginActivity.class)).setup().get();
    assertFalse(relogin.findViewById(R.id.next_button).isEnabled());
    ((EditText) relogin.findViewById(R.id.password)).setText("s3cret");
    relogin.findViewById(R.id.next_button).performClick();
    BoundZ7Service.idle();
    assertTrue(relogin.isFinishing());
    assertEquals("s3cret", account.getDecryptedPassword());
  }
}
