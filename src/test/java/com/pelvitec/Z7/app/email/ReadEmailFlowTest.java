package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * One message of the relay stand-in's inbox is read: the rest of its long body loads, next and
 * previous move through the folder, one message is moved to another folder and one deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class ReadEmailFlowTest {

  @Test
  public void messageIsReadMovedAndDeleted() throws Exception {
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT
        + "tap Quarterly report\ntap readFullyButton\nwait 2\nkey RIGHT\nkey LEFT\nkey RIGHT\n"
        + "menu Move to folder\ntap Sent\nwait 2\n"
        + "tap Quarterly report\nmenu Delete\ntap Yes\nwait 2\nquit\n");
    String more = shown.substring(shown.indexOf("> wait 2", shown.indexOf("> tap readFullyButton")));
    assertTrue(more, more.contains("Line 15 of the quarterly figures") && !more.contains("readFullyButton"));
    String next = shown.substring(shown.indexOf("> key RIGHT"), shown.indexOf("> key LEFT"));
    assertTrue(next, next.contains("\"Welcome\""));
    String previous = shown.substring(shown.indexOf("> key LEFT"), shown.lastIndexOf("> key RIGHT"));
    assertTrue(previous, previous.contains("\"Quarterly report\""));
    assertEquals("Sent", Phone.relay().folderOf("alice@example.com", "Welcome"));
    String left = shown.substring(shown.lastIndexOf("> wait 2"));
    assertTrue(left, left.contains("\"Minutes of Monday\"") && !left.contains("\"Quarterly report\"")
        && !left.contains("\"Welcome\""));
    assertEquals("Trash", Phone.relay().folderOf("alice@example.com", "Quarterly report"));
  }
}
