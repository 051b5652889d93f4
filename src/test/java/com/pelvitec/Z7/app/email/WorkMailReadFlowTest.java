package com.pelvitec.Z7.app.email;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.pelvitec.Z7.app.provisioning.AddWorkAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The inbox of a work (ActiveSync) account: a mail opened is read on the ActiveSync stand-in, its
 * attachment is downloaded under its own name and opened, and the list's delete and mark unread
 * reach the stand-in too, with no error shown. A new mail to Carol and to a contact picked from
 * the address list, with Dave in Cc, arrives in Carol's inbox with both in To, and in Dave's; a mail
 * moved to the trash leaves the list and lands in the server's trash. A forward keeps the original's
 * attachment, its header and (appended by the server) its text once, and "Read full text" adds
 * the rest of a long mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class WorkMailReadFlowTest {

  @Test
  public void openedMailIsReadOnTheServerAndListChangesFollow() throws Exception {
    List<String> read = new ArrayList<String>();
    List<String> readLater = new ArrayList<String>();
    String shown = Phone.play(AddWorkAccountFlowTest.ADD_WORK_ACCOUNT
        + "tap carol\nwait 60 Quarterly report\ntap Quarterly report\ntap download_icon\nwait 60 == EmailViewer\n--\nkey BACK\n"
        + "tap email_select\ntap button_delete\ntap Yes\nwait 60 !Project kick-off\n"
        + "tap email_select\ntap button_mark_unread\n"
        + "menu Compose\ntype cc_auto_complete dave@work.example.com\ntype to_auto_complete carol@work.example.com,\n"
        + "menu Search contacts\ntype contact_search Frank\ntap search_button\nwait 60 Frank Builder\n"
        + "type contact_search Erin\ntap search_button\nwait 60 Erin Supplier\ntap Erin Supplier\n"
        + "type email_subject Hello\ntap send\nwait 60 Hello\ntap Hello\ntap header\nkey BACK\n"
        + "tap Welcome to the team\nmenu mail_move_to_folder\ntap folder_list_trash\ntap button1\ntap folder_list_trash\nkey BACK\n"
        + "menu mail_move_to_folder\ntap folder_list_trash\nwait 60 !Welcome to the team\n--\n"
        + "tap Quarterly report\nmenu Forward\ntype email_body Please see below.\ntype to_auto_complete dave@work.example.com, carol@work.example.com,\ntap send\nkey BACK\n"
        + "wait 60 Fwd: Quarterly report\ntap Fwd: Quarterly report\nkey BACK\n"
        + "wait 60 Long read\ntap Long read\ntap readFullyButton\nwait 30 the end\nquit\n",
        () -> {
          waitFor(() -> Phone.eas().readSubjects("carol", 2).contains("Quarterly report"));
          read.addAll(Phone.eas().readSubjects("carol", 2));
        }, () -> {
          // the delete, the mark as unread and the move have reached the server
          waitFor(() -> !Phone.eas().subjects("carol", 2).contains("Project kick-off") && !Phone.eas().readSubjects("carol", 2).contains("Quarterly report")
              && Phone.eas().subjects("carol", 4).contains("Welcome to the team"));
          readLater.addAll(Phone.eas().readSubjects("carol", 2));
          Phone.eas().deliver("carol", "dave@work.example.com", "Long read", "Start " + "word ".repeat(1200) + "the end");
        });
    assertFalse(shown, shown.contains("ErrorActivity"));
    assertTrue(read.toString(), read.contains("Quarterly report"));
    assertFalse(Phone.eas().subjects("carol", 2).contains("Project kick-off"));
    assertFalse(readLater.contains("Quarterly report"));
    File folder = new File(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .getString("edittext_default_path_to_save_attachments", null));
    assertEquals("Revenue up 4 percent.", new String(Files.readAllBytes(new File(folder, "report.txt").toPath()), "UTF-8"));
    String opened = shown.substring(shown.indexOf("> tap download_icon"), shown.indexOf("> key BACK"));
    assertTrue(opened, opened.contains("act=android.intent.action.VIEW") && opened.contains("typ=text/plain"));
    String found = shown.substring(shown.lastIndexOf("> wait 60 Erin Supplier"), shown.lastIndexOf("> tap Erin"));
    assertFalse(found, found.contains("[dialog]") || found.contains("Frank Builder"));
    String mail = shown.substring(shown.lastIndexOf("> tap header"));
    assertTrue(mail, mail.contains("to TextView \"carol@work.example.com, erin@supplier.example.com\""));
    assertTrue(Phone.eas().subjects("dave", 2).contains("Hello"));
    // moved to the trash once its sync is turned on: the open list drops it, the server has it there
    String moved = shown.substring(shown.lastIndexOf("> wait 60 !Welcome"));
    assertFalse(moved, moved.contains("\"Welcome to the team\""));
    assertTrue(Phone.eas().subjects("carol", 4).contains("Welcome to the team"));
    String forwarded = shown.substring(shown.indexOf("> tap Fwd: Quarterly report"), shown.lastIndexOf("> wait 60 Long read"));
    assertTrue(forwarded, forwarded.contains("attachment_name TextView \"report.txt\""));
    // the composer keeps the original apart, not editable and not sent: the server appends it
    String editor = shown.substring(shown.indexOf("> type email_body"), shown.indexOf("> type to_auto_complete dave"));
    assertTrue(editor, editor.contains("original_email_body EditText \"  ----- Forwarded message") && editor.contains("Dave\" [disabled]"));
    // her text, the original's header, and the original's text once
    String text = forwarded.substring(forwarded.indexOf("html_body"), forwarded.indexOf("> key BACK"));
    assertTrue(text, text.startsWith("html_body WebView \"Please see below.") && text.contains("From dave@work.example.com Sent 1 Dec 2026")
        && text.contains("To carol@work.example.com Subject Quarterly report"));
    assertTrue(text, text.indexOf("report is attached") == text.lastIndexOf("report is attached"));
    assertTrue(Phone.eas().subjects("dave", 2).contains("Fwd: Quarterly report"));
    // the rest of the body is added once, after the part that the sync brought
    String full = shown.substring(shown.lastIndexOf("> wait 30 the end"));
    assertTrue(full, full.contains("word the end") && full.indexOf("Start") == full.lastIndexOf("Start"));
  }
}
