package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Contacts sync ticked at a relay account's set-up brings the account's contacts
 * from the relay stand-in into Android's contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class ContactsSyncFlowTest {

  @Test
  public void contactsLandInTheContactsProvider() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\nquit\n",
        () -> waitFor(() -> rows(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DATA1, "carol@example.org") > 0));
    StringBuilder names = new StringBuilder();
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 }, null, null, null)) {
      while (c != null && c.moveToNext()) {
        names.append(c.getString(0)).append('=').append(c.getString(1)).append('|');
      }
    }
    assertTrue(names + shown, names.toString().contains(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "=carol@example.org"));
  }
}
