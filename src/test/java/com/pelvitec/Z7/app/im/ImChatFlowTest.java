package com.pelvitec.Z7.app.im;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.AsyncQueries;
import com.pelvitec.stub.phone.Phone;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Alice opens a chat with bob (played by the relay stand-in) from her contact list: an empty
 * message is not sent, hers reaches bob; his answer shows in the chat opened again from an IM
 * link (xmpp:); all chats lists it and ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.DeviceContext.class, AsyncQueries.class})
public class ImChatFlowTest {

  @Test
  public void chatBothWaysListedAndEnded() throws Exception {
    List<?>[] kept = new List<?>[1];
    String shown = Phone.play(ImSignInFlowTest.ADD_IM_ACCOUNT + "tap Contacts\nwait 60 bob@example.com\n--\n"
        + "tap bob@example.com\ntap send_button\ntype message_input Hello Bob\ntap send_button\nwait 60 \"Hello Bob\"\n"
        + "key BACK\n--\nwait 60 Hi Alice\nintent android.intent.action.VIEW xmpp:bob@example.com\nkey BACK\n"
        + "tap Chats\nwait 60 chatsList\nhold bob@example.com\ntap End chat\nquit\n",
        () -> Phone.relay().imSignIn("bob@example.com"),
        () -> {
          waitFor(() -> Phone.relay().imKept("bob@example.com").contains("Hello Bob"));
          kept[0] = Phone.relay().imKept("bob@example.com");
          Phone.relay().imSend("bob@example.com", "alice@example.com", "Hi Alice");
        });
    // the empty message was refused: bob got the one typed, and nothing before it
    assertEquals(Arrays.asList("Hello Bob"), kept[0]);
    String chat = shown.substring(shown.lastIndexOf("== NewChatActivity"));
    assertTrue(chat, chat.indexOf("\"Hello Bob\"") > 0 && chat.indexOf("\"Hi Alice\"") > chat.indexOf("\"Hello Bob\""));
    String all = shown.substring(shown.indexOf("> tap Chats"), shown.indexOf("> hold bob@example.com"));
    assertTrue(all, all.contains("line1 TextView \"bob@example.com\"\n                            line2 TextView \"Hi Alice\""));
    String ended = shown.substring(shown.lastIndexOf("> tap End chat"));
    assertTrue(ended, ended.contains("chatsList") && !ended.contains("bob@example.com"));
  }
}
