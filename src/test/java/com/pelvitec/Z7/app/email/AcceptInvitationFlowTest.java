package com.pelvitec.Z7.app.email;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CalendarContract;

import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.app.provisioning.AddWorkAccountFlowTest;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The work account's meeting invitation opens as an invitation and is accepted through the
 * service's meeting-request action (1, accept), which puts the meeting into the phone's calendar as
 * busy. The viewer itself offers no accept: its calendar button only opens the phone's calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AcceptInvitationFlowTest {

  @Test
  public void invitationIsAcceptedIntoTheCalendar() throws Exception {
    String shown = Phone.play(AddWorkAccountFlowTest.ADD_WORK_ACCOUNT + "tap carol\nwait 60 Project kick-off\ntap Project kick-off\n--\nquit\n",
        () -> {
          try (Cursor c = Z7App.getInstance().getContentResolver().query(EmailsContract.EMAILS_URI,
              new String[] { "account_id", "folder_id", "_id" }, "subject=?", new String[] { "Project kick-off" }, null)) {
            c.moveToFirst();
            AccountService.getService().setAccountTimestamp(c.getInt(0), c.getInt(1), c.getLong(2), 1);
          }
          catch (Exception e) {
            throw new IllegalStateException(e);
          }
          waitFor(() -> rows(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE, "Project kick-off") > 0);
        });
    String invitation = shown.substring(shown.lastIndexOf("> tap Project kick-off"));
    assertTrue(invitation, invitation.contains("calendar Button"));
    try (Cursor events = Z7App.getInstance().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
        new String[] { CalendarContract.Events.AVAILABILITY }, CalendarContract.Events.TITLE + "=?",
        new String[] { "Project kick-off" }, null)) {
      assertTrue(shown, events.moveToFirst());
      assertEquals(CalendarContract.Events.AVAILABILITY_BUSY, events.getInt(0));
    }
  }
}
