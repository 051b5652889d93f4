package com.pelvitec.Z7.app;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app lock that a domain's accounts require, on the device stand-in: with example.com's lock
 * asked for (the test plays the broadcast's sender), adding alice ends her set-up on the lock,
 * whose password rules apply; removing her, the app's own event broadcast lifts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AppLockDomainFlowTest {

  @Test
  public void domainLockIsChosenAtSetUpAndLiftedWithTheAccount() throws Exception {
    boolean[] locked = new boolean[1];
    String shown = Phone.play("intent com.pelvitec.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED app_lock_email_domains=example.com\n"
        + AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "type password abcd\ntype password_repeat abcd\ntap button_next\ntap OK\n"
        + "type password abcd1\ntype password_repeat abcd1\ntap button_next\n--\ntap Home\nhold account_name\ntap Remove account\n"
        + "tap button1\n--\nquit\n", () -> locked[0] = AppLock.hasPassword(RuntimeEnvironment.getApplication()),
        () -> waitFor(() -> !AppLock.hasPassword(RuntimeEnvironment.getApplication())));
    assertTrue(shown, shown.contains("Your account requires an app lock. Choose a password.")
        && shown.contains("The password must contain one number.") && locked[0]);
    assertFalse(AppLock.hasPassword(RuntimeEnvironment.getApplication()));
  }
}
