package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.stub.phone.Phone;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A meeting invitation on the relay stand-in, with the account's calendar sync on, opens as an
 * invitation: its calendar button hands the meeting to the phone's calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class MeetingInvitationFlowTest {

  @Test
  public void invitationOpensInTheCalendar() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "--\nwait 2\ntap Planning meeting\ntap calendar\nquit\n",
        () -> {
          // calendar sync turned on, as the account's settings do
          Account2 account = Z7App.getInstance().getService().getAccountStore().getAccounts().iterator().next();
          account.activateService((short) 257, false);
          Vector changed = new Vector();
          changed.add(account.getServiceHandler());
          account.getTaskScheduler().submitSettingSync(changed);
        });
    String invitation = shown.substring(shown.indexOf("> tap Planning meeting"), shown.indexOf("> tap calendar"));
    assertTrue(invitation, invitation.contains("calendar Button"));
    String calendar = shown.substring(shown.indexOf("> tap calendar"));
    assertTrue(calendar, calendar.contains("act=android.intent.action.VIEW dat=content://com.android.calendar/"));
  }
}
