package com.pelvitec.Z7.client;

import static org.junit.Assert.assertEquals;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.mail;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * With an email account on the relay stand-in, the system's battery and network broadcasts reach
 * the service's receivers (ReceiverManager) and, through ClientBroadcastReceiver, BatteryService:
 * a lost network drops the relay connection and its return brings it back, with the mail that came
 * meanwhile pushed; a low battery pauses
 * push of an account that asks for it (its only account, so the connection closes too).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class BatteryNetworkFlowTest {

  private final List<String> seen = new ArrayList<>();

  /** Records the account's state once the relay connection is as expected (or waitFor gives up). */
  private void record(String what, boolean connected) {
    com.pelvitec.contacts.ClientCore core = Z7App.getInstance().getService();
    waitFor(() -> core.getConnectionController().isConnected() == connected);
    if (core.getAccountStore().getAccounts().isEmpty()) {
      seen.add(what + " no account");
      return;
    }
    Account2 account = core.getAccountStore().getAccounts().iterator().next();
    seen.add(what + " battery_low=" + Prefs.forAccount(account.accountId).getBoolean("battery_low", false)
        + " push=" + !account.getConnection().isOffline()
        + " connected=" + core.getConnectionController().isConnected());
  }

  private static void network(boolean up) {
    NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType(), 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
  }

  @Test
  public void networkLossDropsAndRestoresTheConnectionAndLowBatteryPausesPush() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\n--\n--\n--\nquit\n",
        () -> {
          record("start", true);
          network(false);
        },
        () -> {
          record("network lost", false);
          Phone.relay().newMail("bob@example.com", "alice@example.com", "Offline mail", "Sent while the network was down.");
          network(true);
        },
        () -> {
          record("network back " + (waitFor(() -> mail("_id", "Offline mail")) != null), true);
          Prefs.forAccount(1).edit().putBoolean("checkbox_quiet_time_low_power", true).commit();
          RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
              .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
              .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        },
        () -> record("battery low", false));
    assertEquals(shown, "[start battery_low=false push=true connected=true, network lost battery_low=false push=true connected=false, "
        + "network back true battery_low=false push=true connected=true, battery low battery_low=true push=false connected=false]",
        seen.toString());
  }
}
