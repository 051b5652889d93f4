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
 * shows a mail from Bob as it arrives, its unread count one up, and one down once it is read.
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
        + "tap email_select\ntap button_delete\ntap Yes\n"
        + "menu Search\ntype filter_text Minutes\nkey ENTER\ntap filter_close\n"
        + "--\nmenu Check mail\nwait 60 Budget\nwidget\n--\nwidget\ntap Widget check\n--\nwidget\nquit\n",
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
        () -> assertNotNull(waitFor(() -> Boolean.FALSE.equals(Phone.relay().isUnread("alice@example.com", "Widget check")))));
    String list = shown.substring(shown.indexOf("> tap account_name"));
    assertTrue(list, list.contains("\"Inbox\"") && list.contains("\"Planning meeting\"") && list.contains("\"Welcome\""));
    String loaded = shown.substring(shown.indexOf("> wait 60 Welcome"), shown.indexOf("> tap email_select"));
    assertFalse(loaded, loaded.contains("priority_icon")); // normal importance shows no icon
    assertEquals(Boolean.FALSE, unread[0]);
    assertEquals(Boolean.TRUE, unread[1]);
    String deleted = shown.substring(shown.indexOf("> tap Yes"), shown.indexOf("> menu Search"));
    assertFalse(deleted, deleted.contains("\"Planning meeting\""));
    assertNull(Phone.relay().isUnread("alice@example.com", "Planning meeting"));
    String found = shown.substring(shown.indexOf("> key ENTER"), shown.indexOf("> tap filter_close"));
    assertTrue(found, found.contains("\"Minutes of Monday\"") && !found.contains("\"Welcome\""));
    String checked = shown.substring(shown.lastIndexOf("> wait 60 Budget"));
    assertTrue(checked, checked.contains("\"Budget\"") && checked.contains("\"Welcome\""));
    String widget = shown.substring(shown.indexOf("widget:"), shown.indexOf("> widget", shown.indexOf("widget:")));
    assertTrue(widget, widget.contains("widget_sender TextView \"carol@example.com\"\n      widget_subject TextView \"Budget\"\n"
        + "    widget_count TextView \"6\""));
    String arrived = shown.substring(shown.indexOf("> widget", shown.indexOf("widget:")), shown.indexOf("> tap Widget check"));
    assertTrue(arrived, arrived.contains("widget_sender TextView \"bob@example.com\"\n      widget_subject TextView \"Widget check\"\n"
        + "    widget_count TextView \"7\""));
    String read = shown.substring(shown.lastIndexOf("widget:"));
    assertTrue(read, read.contains("widget_subject TextView \"Widget check\"\n    widget_count TextView \"6\""));
  }
}
