package com.pelvitec.Z7.service.adapter;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.mail;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;

import com.pelvitec.Z7.app.email.EmailListFlowTest;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A sync of the email account's Android account, asked for as Android's account settings do
 * ("sync now"), runs the app's sync adapter, which has the service check the account's mail: a message
 * put in the relay stand-in's store without a push lands in the email provider. The adapter is
 * done once the check is, so a second sync asked for soon after runs too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class SyncAdapterFlowTest {

  @Test
  public void requestedSyncBringsNewMail() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "--\n--\nquit\n",
        () -> syncNow("Budget"), () -> syncNow("Forecast"));
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
        .query(EmailsContract.EMAILS_URI, new String[] { "subject" }, "subject IN (?, ?)", new String[] { "Budget", "Forecast" }, null);
    assertTrue(shown, c != null && c.getCount() == 2);
  }

  private static void syncNow(String subject) {
    Phone.relay().storeMail("carol@example.com", "alice@example.com", subject, "Numbers.");
    Bundle manual = new Bundle();
    manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    ContentResolver.requestSync(new Account("alice@example.com", "com.pelvitec.Z7"), "com.pelvitec.provider.email", manual);
    waitFor(() -> mail("_id", subject));
  }
}
