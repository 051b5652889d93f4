package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CalendarContract;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Calendar sync ticked at a relay account's set-up (its services screen) brings the account's
 * events from the relay stand-in into Android's calendar provider, in the account's own calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class CalendarSyncFlowTest {

  @Test
  public void calendarEventsLandInTheCalendarProvider() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\nquit\n",
        () -> waitFor(() -> rows(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE, "Team call") > 0));
    StringBuilder events = new StringBuilder();
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
        new String[] { CalendarContract.Events.TITLE, CalendarContract.Events.CALENDAR_ID }, null, null, null)) {
      while (c != null && c.moveToNext()) {
        events.append(c.getString(0)).append(" in ").append(c.getLong(1)).append('|');
      }
    }
    assertTrue(events + shown, events.toString().contains("Team call in 1"));
  }
}
