package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.os.IBinder;

import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.service.feed.FeedApiFlowTest;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.preferences.common.Z7ServiceStub;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An account added as another app adds it: it binds to IZ7Service and sends the add-account
 * command, with a server and an email address but no user name; the email address is the user name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AccountApiFlowTest {

  @Test
  public void accountAddedWithoutUserNameSignsInWithTheEmailAddress() throws Exception {
    // the connectors are those the relay sent for the set-up screens
    Phone.play("tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551234567\ntap next_button\nwait 60 Example Mail\n--\nquit\n",
        () -> {
          IBinder service = FeedApiFlowTest.bind("com.pelvitec.Z7.service.IZ7Service");
          assertNotNull(service);
          Bundle command = new Bundle();
          command.putString("_connector", "Example Mail");
          command.putString("server", "example.com");
          command.putString("email", "alice@example.com");
          command.putString("password", "secret");
          command.putInt("isp_type", 1);
          try {
            Z7RemoteService remote = Z7ServiceStub.asInterface(service);
            assertNotEquals(-1, remote.executeCommand(command));
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
          assertNotNull(waitFor(() -> rows(AccountContract.accountsUri, "user_name", "alice@example.com") > 0));
        });
  }
}
