package com.pelvitec.Z7.app.im;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.stub.phone.AsyncQueries;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Alice searches her contacts for "dav", goes back to her contact list and searches again, and
 * chats with the one found; from that chat she picks another contact (bob) to chat with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.DeviceContext.class, AsyncQueries.class})
public class BuddySearchFlowTest {

  @Test
  public void searchFindsContactAndContactIsPickedForChat() throws Exception {
    String shown = Phone.play(ImSignInFlowTest.ADD_IM_ACCOUNT + "tap Contacts\n--\ntype im_search_edit dav\ntap searchButton\n"
        + "key BACK\ntap searchButton\ntap dave@example.com\nmenu New chat\ntap bob@example.com\nquit\n",
        () -> waitFor(() -> rows(ContactContract.contactsUri, "username", "dave@example.com") > 0));
    assertTrue(shown, shown.contains("== BuddySearchResults"));
    String found = shown.substring(shown.indexOf("== BuddySearchResults"), shown.indexOf("> key BACK"));
    assertTrue(found, found.contains("\"dave@example.com\"") && !found.contains("bob@") && !found.contains("carol"));
    String back = shown.substring(shown.indexOf("> key BACK"), shown.lastIndexOf("> tap searchButton"));
    assertTrue(back, back.contains("== ImFront") && back.contains("contactsList ExpandableListView"));
    String picked = shown.substring(shown.indexOf("> tap bob@example.com"));
    assertTrue(shown, shown.contains("== ContactsPickerActivity")
        && picked.contains("== NewChatActivity") && picked.contains("TextView \"bob@example.com\""));
  }
}
