package com.pelvitec.Z7.app.preferences;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.stub.phone.Phone;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The weekend days changed twice in an email account's settings reach the relay stand-in as the
 * screen shows them: the relay's answer to the first change is stored, and the second change
 * starts from it. With quiet time on weekends the link closes on a weekend day, so neither change
 * makes today or tomorrow one: the first takes Saturday and Sunday off, the second adds the day
 * three days from today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class WeekendDaysFlowTest {

  @Test
  public void weekendDaysChangedTwiceReachTheRelayAsShown() throws Exception {
    String[] stored = new String[2];
    int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 2) % 7 + 1; // three days from today
    String name = new DateFormatSymbols(Locale.US).getWeekdays()[day];
    // the working days' bits: Sunday 0x01, Monday 0x02 to Saturday 0x40 (Monday to Friday, 62, by default)
    String all = "127", second = String.valueOf(127 - (1 << (day - 1)));
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "tap Home\n"
        + "hold account_name\ntap Settings\ntap On weekends\ntap Weekend days\ntap Saturday\ntap Sunday\nkey BACK\nkey BACK\n--\n"
        + "hold account_name\ntap Settings\ntap Weekend days\ntap " + name + "\nkey BACK\nkey BACK\n--\nquit\n",
        () -> stored[0] = workingDays(all), () -> stored[1] = workingDays(second));
    assertEquals(shown, "[" + all + "/" + all + ", " + second + "/" + second + "]", Arrays.asList(stored).toString());
  }

  /** Waits until the relay and the client's stored answer hold these working days; returns both, the relay's first. */
  private static String workingDays(String expected) {
    Account2 account = Z7App.getInstance().getService().getAccountStore().getAccounts().iterator().next();
    String[] both = new String[1];
    waitFor(() -> (both[0] = Phone.relay().setting("alice@example.com", 0, 0, 7) + "/"
        + account.getServiceConnector((short) 0).getValue(0, 7, true)).equals(expected + "/" + expected));
    return both[0];
  }
}
