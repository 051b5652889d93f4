package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.provisioning.AddWorkAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The inbox of a work (ActiveSync) account: a mail opened is read on the ActiveSync stand-in, and
 * the list's delete and mark unread reach it too, with no error shown; a mail moved to the trash
 * leaves the list and lands in the server's trash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class WorkMailReadFlowTest {

  @Test
  public void openedMailIsReadOnTheServerAndListChangesFollow() throws Exception {
    List<String> read = new ArrayList<String>();
    String shown = Phone.play(AddWorkAccountFlowTest.ADD_WORK_ACCOUNT
        + "tap carol\nwait 60 Quarterly report\ntap Quarterly report\nwait 3\nkey BACK\nwait 3\n--\n"
        + "tap email_select\ntap button_delete\ntap Yes\nwait 2\n"
        + "tap email_select\ntap button_mark_unread\nwait 3\n"
        + "tap Welcome to the team\nmenu mail_move_to_folder\ntap folder_list_trash\ntap button1\ntap folder_list_trash\nkey BACK\n"
        + "menu mail_move_to_folder\ntap folder_list_trash\nwait 5\nquit\n",
        () -> read.addAll(Phone.eas().readSubjects("carol", 2)));
    assertFalse(shown, shown.contains("ErrorActivity"));
    assertTrue(read.toString(), read.contains("Quarterly report"));
    assertFalse(Phone.eas().subjects("carol", 2).contains("Project kick-off"));
    assertFalse(Phone.eas().readSubjects("carol", 2).contains("Quarterly report"));
    // moved to the trash once its sync is turned on: the open list drops it, the server has it there
    assertFalse(shown.substring(shown.lastIndexOf("> wait 5")), shown.substring(shown.lastIndexOf("> wait 5")).contains("Welcome to the team"));
    assertTrue(Phone.eas().subjects("carol", 4).contains("Welcome to the team"));
  }
}
