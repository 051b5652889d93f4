package com.pelvitec.Z7.app;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.email.EmailListFlowTest;
import com.pelvitec.Z7.app.provisioning.AddWorkAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The folder list shows the relay account's folders; in the account's settings it turns off the
 * sync of a plain folder (kept when reopened) and refuses to change the Inbox's. A work account's
 * Sent, turned on, stays on and its mail listed through two Check mails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class FolderListFlowTest {

  @Test
  public void foldersShowAndTheirSyncChanges() throws Exception {
    // a Check mail is through once carol's mail store reports its content update (no longer suspended)
    Runnable checked = () -> waitFor(() -> !Z7App.getInstance().getService().getAccountStore().getAccount(2).getDataStore().findSyncStore((short) 256).getSuspended());
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "menu Change folder\nkey BACK\n"
        + "tap Home\nhold alice@example.com\ntap Settings\ntap Mail folders\n"
        + "tap Inbox\ntap OK\ntap Archive\nkey BACK\ntap Mail folders\nkey BACK\nkey BACK\n" + AddWorkAccountFlowTest.ADD_WORK_ACCOUNT
        + "tap carol\nmenu Compose\ntype to_auto_complete dave@work.example.com,\ntype email_subject Hello\ntap send\n"
        + "tap Home\nhold carol\ntap Settings\ntap Mail folders\ntap Sent\nkey BACK\nkey BACK\ntap carol\nmenu Change folder\ntap Sent\n"
        + "wait 60 Hello\nmenu Check mail\n--\nmenu Check mail\n--\nshow\ntap Home\nhold carol\ntap Settings\ntap Mail folders\nquit\n", checked, checked);
    String folders = shown.substring(shown.indexOf("> menu Change folder"));
    assertTrue(folders, folders.contains("\"Drafts\"") && folders.contains("\"Archive\""));
    assertTrue(shown, shown.contains("The sync setting of this folder cannot be changed."));
    String reopened = shown.substring(shown.indexOf("> tap Mail folders", shown.indexOf("> tap Archive")));
    assertTrue(reopened, java.util.regex.Pattern.compile("\"Archive\".*\n\\s*folder_sync_checkbox CheckBox \\[unchecked\\]").matcher(reopened).find());
    // after Check mail the open Sent still lists its mail, and its sync is still on
    String sent = shown.substring(shown.lastIndexOf("> show"), shown.lastIndexOf("> tap Home"));
    assertTrue(sent, sent.contains("\"Hello\""));
    String carol = shown.substring(shown.lastIndexOf("> tap Mail folders"));
    assertTrue(carol, java.util.regex.Pattern.compile("\"Sent\"\n\\s*folder_sync_checkbox CheckBox \\[checked\\]").matcher(carol).find());
  }
}
