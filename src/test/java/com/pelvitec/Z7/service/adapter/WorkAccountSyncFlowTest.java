package com.pelvitec.Z7.service.adapter;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.Data;

import com.pelvitec.Z7.app.provisioning.AddWorkAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A sync of the work (ActiveSync) account asked for through Android's accounts checks it for updates
 * and empties nothing: the open inbox keeps the server's mail, and the calendar and contacts hold one
 * copy of each item, a contact changed on the server with its new address only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class WorkAccountSyncFlowTest {

  @Test
  public void requestedSyncChecksWorkAccount() throws Exception {
    String shown = Phone.play(AddWorkAccountFlowTest.ADD_WORK_ACCOUNT + "tap carol\nwait 60 Quarterly report\n--\n--\n"
        + "wait 60 Quarterly report\nquit\n", () -> {
      waitFor(() -> rows(Events.CONTENT_URI, Events.TITLE, "Team meeting") + rows(Data.CONTENT_URI, Data.DATA1, "frank@work.example.com") == 2);
      Phone.eas().changeContactEmail("carol", "frank@work.example.com", "frank@new.example.com");
      Bundle manual = new Bundle();
      manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      ContentResolver.requestSync(AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.pelvitec.Z7.work")[0],
          "com.pelvitec.provider.email", manual);
    }, () -> waitFor(() -> rows(Data.CONTENT_URI, Data.DATA1, "frank@new.example.com") > 0));
    String inbox = shown.substring(shown.lastIndexOf("> wait 60 Quarterly report"));
    assertTrue(inbox, inbox.contains("\"Quarterly report\""));
    assertEquals(1, rows(Events.CONTENT_URI, Events.TITLE, "Team meeting"));
    assertEquals(0, rows(Data.CONTENT_URI, Data.DATA1, "frank@work.example.com"));
    assertEquals(1, rows(Data.CONTENT_URI, Data.DATA1, "frank@new.example.com"));
  }
}
