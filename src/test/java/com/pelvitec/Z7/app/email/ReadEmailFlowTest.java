package com.pelvitec.Z7.app.email;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.SyncContract;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Messages of the relay stand-in's mailbox are read: in the trash, an embedded image, once
 * downloaded, shows as its attachment's thumbnail; in the inbox, a long body comes cut at the size
 * set for the account and the rest loads, next and previous move through the folder, one message is
 * moved to a plain folder (still there after the folders sync again) and one deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class ReadEmailFlowTest {

  @Test
  public void messageIsReadMovedAndDeleted() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT
        + "menu mail_change_folder\ntap folder_list_trash\ntap New logo\nmenu download_images\nwait 10 [image 3x2]\nkey BACK\n"
        + "menu mail_change_folder\ntap folder_list_inbox\n"
        + "tap Quarterly report\ntap readFullyButton\nwait 60 Line 40 of\nkey RIGHT\nkey LEFT\nkey RIGHT\n"
        + "menu Move to folder\ntap Archive\n"
        + "tap Quarterly report\nmenu Delete\ntap Yes\nwait 60 !One moment\n"
        + "key BACK\nwait 60 !Welcome\nwait 60 !Quarterly report\n--\nmenu Check mail\nwait 60 Budget\nmenu mail_change_folder\ntap Archive\nwait 60 Welcome\nquit\n",
        () -> {
          assertNotNull(waitFor(() -> "Archive".equals(Phone.relay().folderOf("alice@example.com", "Welcome"))
              && "Trash".equals(Phone.relay().folderOf("alice@example.com", "Quarterly report"))));
          Phone.relay().storeMail("carol@example.com", "alice@example.com", "Budget", "Numbers.");
        });
    String image = shown.substring(shown.indexOf("> wait 10"), shown.indexOf("> key BACK"));
    assertTrue(image, image.contains("attachment_icon ImageView [image 3x2]"));
    String cut = shown.substring(shown.indexOf("> tap Quarterly report"), shown.indexOf("> tap readFullyButton"));
    assertTrue(cut, cut.contains("Line 35 of the quarterly figures") && !cut.contains("Line 40 of")); // cut at the account's 5 KB
    String more = shown.substring(shown.indexOf("> wait 60 Line 40 of"));
    assertTrue(more, more.contains("Line 40 of the quarterly figures") && !more.contains("readFullyButton"));
    String next = shown.substring(shown.indexOf("> key RIGHT"), shown.indexOf("> key LEFT"));
    assertTrue(next, next.contains("\"Welcome\""));
    String previous = shown.substring(shown.indexOf("> key LEFT"), shown.lastIndexOf("> key RIGHT"));
    assertTrue(previous, previous.contains("\"Quarterly report\""));
    // the sync map stored the moved mail under its new folder
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    try (Cursor mail = resolver.query(EmailsContract.EMAILS_URI, new String[] { "_id", "folder_id" }, "subject=?",
        new String[] { "Welcome" }, null)) {
      assertTrue(mail.moveToFirst());
      try (Cursor map = resolver.query(SyncContract.CONTENT_URI, new String[] { "extra_folder_id" },
          "content_id=256 AND date_type<>1 AND local_id=?", new String[] { mail.getString(0) }, null)) {
        assertTrue(map.moveToFirst());
        assertEquals(mail.getInt(1), map.getInt(0));
      }
    }
    String left = shown.substring(shown.indexOf("> wait 60 !Quarterly"), shown.indexOf("> menu Check mail"));
    assertTrue(left, left.contains("\"Minutes of Monday\"") && !left.contains("\"Quarterly report\"")
        && !left.contains("\"Welcome\""));
    // the mail moved to Archive is still there after a check mail synced the folders again (it brought Budget)
    String archive = shown.substring(shown.lastIndexOf("> wait 60"));
    assertTrue(archive, archive.contains("\"Archive\"") && archive.contains("\"Welcome\""));
  }
}
