package com.pelvitec.Z7.service.adapter;

import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;

import com.pelvitec.Z7.app.provisioning.AddWorkAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A sync of the work (ActiveSync) account asked for through Android's accounts refreshes it: its
 * folders are emptied and synced again from the start, so the open inbox comes back with the
 * server's mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class WorkAccountSyncFlowTest {

  @Test
  public void refreshedWorkAccountSyncsAgain() throws Exception {
    String shown = Phone.play(AddWorkAccountFlowTest.ADD_WORK_ACCOUNT + "tap carol\nwait 60 Quarterly report\n--\nwait 10\n"
        + "wait 60 Quarterly report\nquit\n", () -> {
      Bundle manual = new Bundle();
      manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      ContentResolver.requestSync(AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.pelvitec.Z7.work")[0],
          "com.pelvitec.provider.email", manual);
    });
    String inbox = shown.substring(shown.lastIndexOf("> wait 60 Quarterly report"));
    assertTrue(inbox, inbox.contains("\"Quarterly report\""));
  }
}
