package com.pelvitec.Z7.app;

import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.email.EmailListFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The folder list shows the relay account's folders; in the account's settings it turns off the
 * sync of a plain folder (kept when reopened) and refuses to change the Inbox's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class FolderListFlowTest {

  @Test
  public void foldersShowAndTheirSyncChanges() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "menu Change folder\nkey BACK\n"
        + "tap Home\nhold alice@example.com\ntap Settings\ntap Mail folders\n"
        + "tap Inbox\ntap OK\ntap Archive\nkey BACK\ntap Mail folders\nquit\n");
    String folders = shown.substring(shown.indexOf("> menu Change folder"));
    assertTrue(folders, folders.contains("\"Drafts\"") && folders.contains("\"Archive\""));
    assertTrue(shown, shown.contains("The sync setting of this folder cannot be changed."));
    String reopened = shown.substring(shown.lastIndexOf("> tap Mail folders"));
    assertTrue(reopened, java.util.regex.Pattern.compile("\"Archive\".*\n\\s*folder_sync_checkbox CheckBox \\[unchecked\\]").matcher(reopened).find());
  }
}
