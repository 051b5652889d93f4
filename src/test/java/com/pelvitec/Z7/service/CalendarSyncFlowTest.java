package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.Z7.service.adapter.WorkAccountSyncFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Calendar sync ticked at a relay account's set-up (its services screen) brings the account's
 * events from the relay stand-in into Android's calendar provider, in the account's own calendar;
 * an event and a contact that a calendar or contacts app changes, then deletes, are changed, then
 * gone, at the relay, each edit made while no sweep is pending (heard by the app itself).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class CalendarSyncFlowTest {

  @Test
  public void calendarEventsLandInTheCalendarProvider() throws Exception {
    String[] seen = new String[2];
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\n--\n--\nquit\n",
        () -> waitFor(() -> rows(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE, "Team call")
            + rows(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DATA1, "carol@example.org") == 2), () -> {
          StringBuilder events = new StringBuilder();
          try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
              new String[] { CalendarContract.Events.TITLE, CalendarContract.Events.CALENDAR_ID }, null, null, null)) {
            while (c != null && c.moveToNext()) {
              events.append(c.getString(0)).append(" in ").append(c.getLong(1)).append('|');
            }
          }
          seen[0] = events.toString();
          assertTrue(waitFor(WorkAccountSyncFlowTest::idle));
          WorkAccountSyncFlowTest.calendarApp("Team call", "Team talk");
          WorkAccountSyncFlowTest.contactsApp("bob@example.com", "bob@new.example.com");
          waitFor(() -> Phone.relay().calendarAndContacts("alice@example.com").startsWith("Team talk @ Phone\nbob@new.example.com\n"));
          seen[1] = Phone.relay().calendarAndContacts("alice@example.com");
          assertTrue(waitFor(WorkAccountSyncFlowTest::idle));
          WorkAccountSyncFlowTest.calendarApp("Team talk", null);
          WorkAccountSyncFlowTest.contactsApp("carol@example.org", null);
        }, () -> waitFor(() -> Phone.relay().calendarAndContacts("alice@example.com").equals("bob@new.example.com\n")));
    assertTrue(seen[0] + shown, seen[0].contains("Team call in 1"));
    assertEquals("Team talk @ Phone\nbob@new.example.com\ncarol@example.org\n", seen[1]);
  }
}
