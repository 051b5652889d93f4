package com.pelvitec.Z7.client;

import static org.junit.Assert.assertEquals;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.mail;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Quiet time chosen in an account's settings pauses its push at once, and the quiet-time alarm
 * (QuietTimeManager, through ClientBroadcastReceiver and BatteryService) resumes it when the push
 * window opens, at the next minute; a mail that came meanwhile is held until then and pushed then.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class QuietTimeFlowTest {

  private final List<String> seen = new ArrayList<>();

  /** Records the account's push once it is as expected (or waitFor gives up). */
  private void record(String what, boolean push) {
    Account2 account = Z7App.getInstance().getService().getAccountStore().getAccounts().iterator().next();
    waitFor(() -> account.getConnection().isOffline() != push);
    seen.add(what + " push=" + !account.getConnection().isOffline());
  }

  @Test
  public void quietTimePausesPushAndItsAlarmResumesIt() throws Exception {
    long[] resume = new long[1];
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\n--\nwait 1\n--\nquit\n",
        () -> {
          record("start", true);
          // as the account's settings screen does: push only from the next minute on (the one after
          // if this one ends before the next step), for an hour
          Calendar now = Calendar.getInstance();
          int ahead = now.get(Calendar.SECOND) < 45 ? 1 : 2;
          int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
          now.set(Calendar.SECOND, 0);
          now.set(Calendar.MILLISECOND, 0);
          resume[0] = now.getTimeInMillis() + 60000 * ahead;
          int id = Z7App.getInstance().getService().getAccountStore().getAccounts().iterator().next().accountId;
          Z7App.getInstance().getAccountManager().getAccount(id);
          Prefs.forAccount(id).edit().putLong("long_quiet_time_weekdays_push_start", (minute + ahead) % 1440)
              .putLong("long_quiet_time_weekdays_push_stop", (minute + ahead + 60) % 1440)
              .putBoolean("checkbox_quiet_time_nights", true).commit();
        },
        () -> {
          record("quiet", false);
          Phone.relay().newMail("bob@example.com", "alice@example.com", "Quiet mail", "Sent in quiet time.");
          // the device goes on until the push window's start; its alarm, due then, goes off in the wait
          // after (a fixed one: the device fires wall-clock alarms only in a script's wait)
          boolean held = false;
          while (System.currentTimeMillis() < resume[0]) {
            held = mail("_id", "Quiet mail") == null;
            try {
              Thread.sleep(100);
              org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            } catch (InterruptedException e) {
              throw new IllegalStateException(e);
            }
          }
          record("held " + held, false);
        },
        () -> record("window open " + (waitFor(() -> mail("_id", "Quiet mail")) != null), true));
    assertEquals(shown, "[start push=true, quiet push=false, held true push=false, window open true push=true]", seen.toString());
  }
}
