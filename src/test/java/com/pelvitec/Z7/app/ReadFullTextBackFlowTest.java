package com.pelvitec.Z7.app;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.mail;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.email.EmailListFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * BACK right after "Read full text" on a long mail (its rest comes in chunks): the viewer left hears
 * nothing more of the download, as its registration for event 68 ends at onStop, and the
 * mail opened again shows the whole text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class ReadFullTextBackFlowTest {

  @Test
  public void viewerLeftDuringTheDownloadHearsNoMore() throws Exception {
    StringBuilder body = new StringBuilder();
    for (int line = 1; line <= 700; line++) {
      body.append("Line ").append(line).append(" of the long mail, with words to fill the body.\n");
    }
    String shown = Phone.play("--\n" + EmailListFlowTest.ADD_ACCOUNT
        + "--\ntap Long mail\ntap readFullyButton\nkey BACK\ntap Long mail\nwait 60 Line 700 of\nkey BACK\nwait 60 Welcome\nquit\n",
        () -> Phone.relay().storeMail("bob@example.com", "alice@example.com", "Long mail", body.toString()),
        () -> waitFor(() -> mail("_id", "Long mail"))); // the first sync's last mail is in
    assertFalse(shown, shown.contains("StaleDataException"));
    assertTrue(shown.substring(shown.indexOf("> wait 60 Line 700 of")).contains("Line 700 of the long mail"));
    assertNull("no viewer is shown, none is registered", ServiceClient.getInstance(null).callbacks.get(68));
  }
}
