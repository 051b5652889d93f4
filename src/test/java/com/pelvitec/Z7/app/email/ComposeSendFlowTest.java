package com.pelvitec.Z7.app.email;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.stub.phone.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A new message from the account on the relay stand-in: one recipient typed, one picked through
 * the directory search, a file attached through the file browser; it arrives in Bob's Inbox and
 * leaves the Outbox, Sent holding it once. The next one's To suggests the phone's contact address
 * for "bo" (no name), which a tap picks. The directory search, started by another app's explicit
 * intent, shows a found contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs it: the windows show, and a drop-down with them
public class ComposeSendFlowTest {

  @Test
  public void messageWithPickedRecipientAndAttachmentArrives() throws Exception {
    Runnable file = () -> {
      try {
        File f = new File(android.os.Environment.getExternalStorageDirectory(), "report.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "quarterly figures".repeat(2000).getBytes("UTF-8")); // two upload chunks
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    };
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT + "menu Compose\ntype to_auto_complete carol@example.org,\n"
        + "menu Search contacts\ntype contact_search Bob\ntap search_button\nwait 60 Bob Example\ntap Bob Example\n"
        + "type email_subject Figures\n--\nmenu Add attachment\ntap report.txt\ntap send\n--\n"
        + "menu Change folder\ntap Outbox\nmenu Change folder\ntap Sent\n"
        + "menu Compose\ntype to_auto_complete bo\nwait 60 drop-down\ntap bob@example.com\ntap discard\ntap Yes\n"
        + "intent android.intent.action.MAIN com.pelvitec.Z7/.app.email.ContactSearch\ntype contact_search Bob\n"
        + "tap search_button\nwait 60 Bob Example\ntap Bob Example\nquit\n", file,
        // gone out: in Bob's Inbox, and the server's delete took it out of the Outbox (special folder 2), Sent (5) has its copy
        () -> waitFor(() -> Phone.relay().mailbox("bob@example.com", "Inbox").contains("| Figures |")
            && rows(EmailsContract.UNIFIED_EMAILS_URI, "special_id", "2") == 0
            && rows(EmailsContract.UNIFIED_EMAILS_URI, "special_id", "5") == 1));
    String suggested = shown.substring(shown.indexOf("> wait 60 drop-down"), shown.indexOf("> tap discard"));
    assertTrue(suggested, suggested.contains("drop-down:\n      text1 TextView \"bob@example.com\"\n> ") && suggested.contains("\"bob@example.com, \""));
    String viewed = shown.substring(shown.lastIndexOf("> tap Bob Example"));
    assertTrue(viewed, viewed.contains("== ViewContactActivity") && viewed.contains("data TextView \"bob@example.com\""));
    String picked = shown.substring(shown.indexOf("> tap Bob Example"));
    assertTrue(picked, picked.contains("carol@example.org,, bob@example.com"));
    String attached = shown.substring(shown.lastIndexOf("> tap report.txt"));
    assertTrue(attached, attached.contains("attachment_name TextView \"report.txt\""));
    String outbox = shown.substring(shown.indexOf("> tap Outbox"), shown.indexOf("> tap Sent"));
    assertTrue(outbox, outbox.contains("\"Outbox\"") && outbox.contains("email_list_empty TextView \"Nothing found\"") && !outbox.contains("Figures"));
    String sent = shown.substring(shown.indexOf("> tap Sent"), shown.indexOf("> menu Compose", shown.indexOf("> tap Sent")));
    assertTrue(sent, sent.contains("subject TextView \"Figures\"") && sent.indexOf("Figures") == sent.lastIndexOf("Figures"));
    String inbox = Phone.relay().mailbox("bob@example.com", "Inbox");
    assertTrue(inbox, inbox.contains("[carol@example.org, bob@example.com] | Figures | report.txt (34000)"));
  }
}
