package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.im.ImHomeActivity;
import com.pelvitec.Z7.provider.AccountContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImHomeTest {

  @Test
  public void imHomeListsOnlyImAccountsWithTheirPresence() throws Exception {
    BoundZ7Service.start();
    addImAccount();
    ContentValues mail = new ContentValues();
    mail.put("account_id", 6);
    mail.put("scope", 1);
    mail.put("status", 2);
    mail.put("name", "Mail");
    RuntimeEnvironment.getApplication().getContentResolver().insert(AccountContract.accountsUri, mail);

    ImHomeActivity home = Robolectric.buildActivity(ImHomeActivity.class).setup().get();
    ListView accounts = (ListView) home.findViewById(R.id.provider_list);
    assertEquals(1, accounts.getAdapter().getCount());
    View row = accounts.getAdapter().getView(0, null, accounts);
    assertEquals("Chat", ((TextView) row.findViewById(R.id.account_name)).getText().toString());
    assertEquals(home.getString(R.string.presence_offline), ((TextView) row.findViewById(R.id.account_status)).getText().toString());
  }

  /** Stores IM account 5 ("Chat", gtalk), signed in, as the service does. */
  static void addImAccount() {
    ContentValues im = new ContentValues();
    im.put("account_id", 5);
    im.put("scope", 5);
    im.put("status", 2);
    im.put("name", "Chat");
    im.put("provision_name", "gtalk");
    RuntimeEnvironment.getApplication().getContentResolver().insert(AccountContract.accountsUri, im);
  }
}
