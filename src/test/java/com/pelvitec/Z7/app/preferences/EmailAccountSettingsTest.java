package com.pelvitec.Z7.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.pelvitec.Z7.app.ServiceClient;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.provider.Z7ContentProvider;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.provisioning.TransportAddress;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Email account settings: quiet time changed on the screen reaches the service when the screen
 * is left, and the screen shows it again when reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountSettingsTest {

  @Test
  public void quietTimeChangeReachesTheServiceAndIsShownAgain() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(Z7ContentProvider.class, "com.pelvitec.provider.email");
    Robolectric.setupContentProvider(Z7FeedContentProvider.class, "com.pelvitec.provider.feed");
    Z7Service service = Robolectric.buildService(Z7Service.class, new Intent(app, Z7Service.class))
        .create().startCommand(0, 1).get();
    Intent bind = new Intent("com.pelvitec.Z7.service.IZ7Service").setPackage(app.getPackageName());
    IBinder binder = service.onBind(bind);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, Z7Service.class), binder);
    // the screens' one ServiceClient per process must not be a former test's, bound to its app
    Field client = ServiceClient.class.getDeclaredField("instance");
    client.setAccessible(true);
    client.set(null, null);
    Z7App.getInstance().reconnect();
    for (int i = 0; i < 200 && !Z7App.getInstance().isLoggedIn(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    AccountCache accounts = Z7App.getInstance().getService().getAccountStore();
    Account2 account = accounts.createAccount((short) 1, "home");
    account.getConnection().setEndpoint(new TransportAddress("1-1-100"));
    accounts.saveAccount(account);
    // what a finished login does: the account's handler and stores are opened
    account.openServiceHandler();
    account.getDataStore();
    Intent open = new Intent(app, EmailAccountPreferencesActivity.class).putExtra("account_id", account.accountId);

    ActivityController<EmailAccountPreferencesActivity> screen =
        Robolectric.buildActivity(EmailAccountPreferencesActivity.class, open).setup();
    CheckBoxPreference nights = (CheckBoxPreference) screen.get().findPreference("checkbox_quiet_time_nights");
    boolean wanted = !nights.isChecked();
    nights.setChecked(wanted);
    screen.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(wanted, UnsharedCommon.getPrefsByIndex(account.accountId).getBoolean("checkbox_quiet_time_nights", !wanted));

    PreferenceBaseActivity again = Robolectric.buildActivity(EmailAccountPreferencesActivity.class, open).setup().get();
    CheckBoxPreference shown = (CheckBoxPreference) again.findPreference("checkbox_quiet_time_nights");
    assertEquals(wanted, shown.isChecked());
    // the night hours can be changed only while quiet nights are on
    assertEquals(wanted, again.findPreference("long_quiet_time_weekdays_push_start").isEnabled());
  }
}
