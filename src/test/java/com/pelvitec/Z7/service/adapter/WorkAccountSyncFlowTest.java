package com.pelvitec.Z7.service.adapter;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.app.provisioning.AddWorkAccountFlowTest;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.CalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.ContactSyncStore;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A sync of the work (ActiveSync) account asked for through Android's accounts checks it for updates
 * and empties nothing: the open inbox keeps the server's mail, and the calendar and contacts hold one
 * copy of each item, a contact changed on the server with its new address only. An event changed on
 * the server (title, room, attendee, reminder) shows changed on the phone and one deleted there goes;
 * an event changed and a contact changed or deleted on the phone by a calendar or contacts app are
 * changed or gone on the server, made while no sweep is pending (heard by the app itself).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class WorkAccountSyncFlowTest {

  /** True when no account has a sweep of the phone's calendar or contacts pending (the app's own writes there schedule one too). */
  public static boolean idle() {
    for (Account2 account : Z7App.getInstance().getService().getAccountStore().getAccounts()) {
      AccountDataCache stores = account.getDataStore();
      if (stores != null && (stores.getStore((short) 257) instanceof CalendarSyncDataStore && ReflectionHelpers.<Boolean>getField(stores.getStore((short) 257), "changeScheduled")
          || stores.getStore((short) 258) instanceof ContactSyncStore && ReflectionHelpers.<Boolean>getField(stores.getStore((short) 258), "syncScheduled"))) {
        return false;
      }
    }
    return true;
  }

  /** A calendar app's edit: the event's new title (null: deleted), marked dirty as the provider marks it. */
  public static void calendarApp(String title, String newTitle) {
    ContentValues values = new ContentValues();
    values.put(Events.DIRTY, 1);
    if (newTitle == null) {
      values.put(Events.DELETED, 1);
    } else {
      values.put(Events.TITLE, newTitle);
    }
    RuntimeEnvironment.getApplication().getContentResolver().update(Events.CONTENT_URI, values, Events.TITLE + "=?", new String[] { title });
  }

  /** A contacts app's edit: the contact's new address (null: deleted), its raw contact marked dirty as the provider marks it. */
  public static void contactsApp(String email, String newEmail) {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, Data.DATA1 + "=?", new String[] { email }, null)) {
      c.moveToFirst();
      ContentValues values = new ContentValues();
      values.put(Data.DATA1, newEmail);
      if (newEmail != null) {
        resolver.update(Data.CONTENT_URI, values, Data.DATA1 + "=?", new String[] { email });
      }
      values.clear();
      values.put(newEmail == null ? RawContacts.DELETED : RawContacts.DIRTY, 1);
      resolver.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, c.getLong(0)), values, null, null);
    }
  }

  /** An event's location, attendees and reminder minutes on the phone. */
  private static String event(String title) {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    StringBuilder found = new StringBuilder();
    try (Cursor c = resolver.query(Events.CONTENT_URI, new String[] { Events._ID, Events.EVENT_LOCATION }, Events.TITLE + "=?", new String[] { title }, null)) {
      while (c.moveToNext()) {
        found.append(c.getString(1));
        Uri[] uris = { Attendees.CONTENT_URI, Reminders.CONTENT_URI };
        String[] columns = { Attendees.ATTENDEE_EMAIL, Reminders.MINUTES };
        for (int i = 0; i < uris.length; i++) {
          try (Cursor r = resolver.query(uris[i], new String[] { columns[i] }, "event_id=?", new String[] { c.getString(0) }, null)) {
            while (r.moveToNext()) {
              found.append(' ').append(r.getString(0));
            }
          }
        }
      }
    }
    return found.toString();
  }

  private static void requestSync() {
    Bundle manual = new Bundle();
    manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    ContentResolver.requestSync(AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.pelvitec.Z7.work")[0],
        "com.pelvitec.provider.email", manual);
  }

  @Test
  public void requestedSyncChecksWorkAccount() throws Exception {
    String[] changed = new String[1];
    String shown = Phone.play(AddWorkAccountFlowTest.ADD_WORK_ACCOUNT + "tap carol\nwait 60 Quarterly report\n--\n--\n--\n"
        + "wait 60 Quarterly report\nquit\n", () -> {
      waitFor(() -> rows(Events.CONTENT_URI, Events.TITLE, "Budget review") + rows(Data.CONTENT_URI, Data.DATA1, "frank@work.example.com") == 2);
      Phone.eas().changeContactEmail("carol", "frank@work.example.com", "frank@new.example.com");
      Phone.eas().changeEvent("carol", "Budget review", "Budget talk", "Room 9", "dave@work.example.com", 30);
      requestSync();
    }, () -> {
      waitFor(() -> rows(Data.CONTENT_URI, Data.DATA1, "frank@new.example.com") + rows(Events.CONTENT_URI, Events.TITLE, "Team meeting") == 2
          && event("Budget talk").equals("Room 9 dave@work.example.com 30"));
      changed[0] = event("Budget talk");
      assertTrue(waitFor(WorkAccountSyncFlowTest::idle));
      calendarApp("Team meeting", "Team lunch");
      contactsApp("erin@supplier.example.com", "erin@new.example.com");
      contactsApp("frank@new.example.com", null);
      Phone.eas().changeEvent("carol", "Budget talk", null, null, null, 0);
      requestSync();
    }, () -> {
      waitFor(() -> Phone.eas().subjects("carol", 8).contains("Team lunch") && rows(Events.CONTENT_URI, Events.TITLE, "Budget talk") == 0
          && Phone.eas().subjects("carol", 9).contains("erin@new.example.com") && !Phone.eas().subjects("carol", 9).contains("frank@new.example.com"));
    });
    String inbox = shown.substring(shown.lastIndexOf("> wait 60 Quarterly report"));
    assertTrue(inbox, inbox.contains("\"Quarterly report\""));
    assertEquals(0, rows(Data.CONTENT_URI, Data.DATA1, "frank@work.example.com"));
    assertEquals("Room 9 dave@work.example.com 30", changed[0]);
    assertEquals(1, rows(Data.CONTENT_URI, Data.DATA1, "erin@new.example.com"));
    assertEquals(0, rows(Events.CONTENT_URI, Events.TITLE, "Budget talk"));
    assertEquals("[Team lunch]", Phone.eas().subjects("carol", 8).toString());
    assertEquals("[erin@new.example.com]", Phone.eas().subjects("carol", 9).toString());
  }
}
