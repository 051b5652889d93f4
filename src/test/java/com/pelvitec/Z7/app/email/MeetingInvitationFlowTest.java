package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A meeting invitation on the relay stand-in, with the account's calendar ticked at set-up, opens
 * as an invitation: its calendar button hands the meeting to the phone's calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class MeetingInvitationFlowTest {

  @Test
  public void invitationOpensInTheCalendar() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "tap Planning meeting\ntap calendar\nquit\n");
    String invitation = shown.substring(shown.indexOf("> tap Planning meeting"), shown.indexOf("> tap calendar"));
    assertTrue(invitation, invitation.contains("calendar Button"));
    String calendar = shown.substring(shown.indexOf("> tap calendar"));
    assertTrue(calendar, calendar.contains("act=android.intent.action.VIEW dat=content://com.android.calendar/"));
  }
}
