package com.pelvitec.Z7.service;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CalendarContract;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Calendar sync turned on for a relay account (as its settings do) brings the account's events
 * from the relay stand-in into Android's calendar provider, in the account's own calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class CalendarSyncFlowTest {

  /** Turns a content service (257 calendar, 258 contacts) of the first account on, as its settings do. */
  public static Runnable turnOn(short serviceId) {
    return () -> {
      Account2 account = Z7App.getInstance().getService().getAccountStore().getAccounts().iterator().next();
      account.activateService(serviceId, false);
      Vector changed = new Vector();
      changed.add(account.getServiceHandler());
      account.getTaskScheduler().submitSettingSync(changed);
    };
  }

  @Test
  public void calendarEventsLandInTheCalendarProvider() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\nwait 3\nquit\n",
        turnOn((short) 257));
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
