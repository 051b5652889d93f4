package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.mail;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The inbox of an email account on the relay stand-in, from the home screen: a message is
 * selected, marked read and unread, deleted; the list is searched; check mail brings a message
 * newly put in the stand-in's store, which the home-screen widget, placed then, shows; the widget
 * shows a mail from Bob as it arrives, its unread count one up, and one down once it is read; its
 * newest and count are the inbox's, so neither that mail deleted nor one sent shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class EmailListFlowTest {

  public static final String ADD_ACCOUNT = AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT
      + "tap Home\ntap account_name\nwait 60 Welcome\n";

  /** Whether the relay has Planning meeting unread (null: gone), once as expected (or waitFor gives up). */
  private static Boolean unreadOnRelay(Boolean expected) {
    waitFor(() -> java.util.Objects.equals(expected, Phone.relay().isUnread("alice@example.com", "Planning meeting")));
    return Phone.relay().isUnread("alice@example.com", "Planning meeting");
  }

  @Test
  public void inboxIsWorkedThrough() throws Exception {
    Boolean[] unread = new Boolean[2];
    String shown = Phone.play(ADD_ACCOUNT
        + "tap email_select\ntap button_mark_read\n--\n"
        + "tap email_select\ntap button_mark_unread\n--\n"
        + "tap email_select\ntap button_delete\ntap Yes\nwait 60 !Planning meeting\n"
        + "menu Search\ntype filter_text Minutes\nkey ENTER\ntap filter_close\n"
        + "--\nmenu Check mail\nwait 60 Budget\nwidget\n--\nwidget\ntap Widget check\n--\nwidget\nkey BACK\n"
        + "tap email_select\ntap button_delete\ntap Yes\nwait 60 !Widget check\nwidget\nmenu Compose\ntype to_auto_complete bob@example.com\n"
        + "type email_subject Sent one\ntap send\n--\nwidget\nquit\n",
        () -> unread[0] = unreadOnRelay(false),
        () -> unread[1] = unreadOnRelay(true),
        () -> {
          unreadOnRelay(null); // deleted there too
          Phone.relay().storeMail("carol@example.com", "alice@example.com", "Budget", "Numbers.");
        },
        () -> {
          Phone.relay().newMail("bob@example.com", "alice@example.com", "Widget check", "Seen?");
          waitFor(() -> mail("_id", "Widget check"));
        },
        () -> assertNotNull(waitFor(() -> Boolean.FALSE.equals(Phone.relay().isUnread("alice@example.com", "Widget check")))),
        () -> waitFor(() -> mail("_id", "Sent one")));
    String list = shown.substring(shown.indexOf("> tap account_name"));
    assertTrue(list, list.contains("\"Inbox\"") && list.contains("\"Planning meeting\"") && list.contains("\"Welcome\""));
    String loaded = shown.substring(shown.indexOf("> wait 60 Welcome"), shown.indexOf("> tap email_select"));
    assertFalse(loaded, loaded.contains("priority_icon")); // normal importance shows no icon
    assertEquals(Boolean.FALSE, unread[0]);
    assertEquals(Boolean.TRUE, unread[1]);
    String deleted = shown.substring(shown.indexOf("> wait 60 !Planning"), shown.indexOf("> menu Search"));
    assertFalse(deleted, deleted.contains("\"Planning meeting\""));
    assertNull(Phone.relay().isUnread("alice@example.com", "Planning meeting"));
    String found = shown.substring(shown.indexOf("> key ENTER"), shown.indexOf("> tap filter_close"));
    assertTrue(found, found.contains("\"Minutes of Monday\"") && !found.contains("\"Welcome\""));
    String checked = shown.substring(shown.lastIndexOf("> wait 60 Budget"));
    assertTrue(checked, checked.contains("\"Budget\"") && checked.contains("\"Welcome\""));
    String widget = shown.substring(shown.indexOf("widget:"), shown.indexOf("> widget", shown.indexOf("widget:")));
    assertTrue(widget, widget.contains("widget_sender TextView \"carol@example.com\"\n      widget_subject TextView \"Budget\"\n"
        + "    widget_count TextView \"4\""));
    String arrived = shown.substring(shown.indexOf("> widget", shown.indexOf("widget:")), shown.indexOf("> tap Widget check"));
    assertTrue(arrived, arrived.contains("widget_sender TextView \"bob@example.com\"\n      widget_subject TextView \"Widget check\"\n"
        + "    widget_count TextView \"5\""));
    String read = shown.substring(shown.indexOf("> widget", shown.indexOf("> tap Widget check")), shown.lastIndexOf("> key BACK"));
    assertTrue(read, read.contains("widget_subject TextView \"Widget check\"\n    widget_count TextView \"4\""));
    // the deleted mail (in Trash) and the sent one (in Sent) are not the inbox's newest
    for (String after : new String[] { "> tap Yes", "> tap send" }) {
      String inbox = shown.substring(shown.indexOf("widget:", shown.lastIndexOf(after)));
      assertTrue(inbox, inbox.contains("widget_subject TextView \"Budget\"\n    widget_count TextView \"4\""));
    }
  }

  /** The list's fast scroller gets the sections Today, Yesterday and Older, each at its first row. */
  @Test
  public void fastScrollerGetsTheDaySections() {
    android.database.MatrixCursor rows = new android.database.MatrixCursor(EmailListAdapter.PROJECTION);
    long now = System.currentTimeMillis();
    for (long time : new long[] { now, now - 86400000L, now - 86400000L, now - 3 * 86400000L }) {
      rows.addRow(new Object[] { rows.getCount() + 1, 1, 1, "bob@example.com", "Hi", time, 0, 0, 5 });
    }
    android.widget.ListView list = new android.widget.ListView(org.robolectric.RuntimeEnvironment.getApplication());
    list.setAdapter(new EmailListAdapter(list.getContext(), rows));
    android.widget.SectionIndexer sections = (android.widget.SectionIndexer) list.getAdapter();
    assertEquals("[Today, Yesterday, Older]", java.util.Arrays.toString(sections.getSections()));
    assertEquals("0 1 3 1", sections.getPositionForSection(0) + " " + sections.getPositionForSection(1) + " "
        + sections.getPositionForSection(2) + " " + sections.getSectionForPosition(2));
  }
}
