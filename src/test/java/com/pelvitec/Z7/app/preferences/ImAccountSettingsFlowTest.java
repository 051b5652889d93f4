package com.pelvitec.Z7.app.preferences;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvitec.Z7.app.im.ImSignInFlowTest;
import com.pelvitec.stub.phone.AsyncQueries;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * IM account settings on the device stand-in: vibration turned off on the account's settings
 * screen reaches the service, whose notice of bob's next message (played by the relay stand-in)
 * then rings without vibrating; the screen shows the setting again when reopened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.DeviceContext.class, AsyncQueries.class})
public class ImAccountSettingsFlowTest {

  @Test
  public void vibrationOffReachesTheServiceAndIsShownAgain() throws Exception {
    StringBuilder notified = new StringBuilder();
    String shown = Phone.play(ImSignInFlowTest.ADD_IM_ACCOUNT + "tap Home\nhold account_name\ntap Settings\n"
        + "tap Vibrate\nkey BACK\n--\ntap Chats\nwait 60 Hi Alice\n--\n"
        + "tap Home\nhold account_name\ntap Settings\nquit\n",
        () -> {
          Phone.relay().imSignIn("bob@example.com");
          Phone.relay().imSend("bob@example.com", "alice@example.com", "Hi Alice");
        },
        () -> {
          Context app = RuntimeEnvironment.getApplication();
          ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
          // posted after the message is stored, which the chat list shows
          waitFor(() -> bar.getAllNotifications().stream().anyMatch(n -> String.valueOf(n.tickerText).endsWith("Hi Alice")));
          for (Notification n : bar.getAllNotifications()) {
            notified.append(n.tickerText).append(n.defaults == Notification.DEFAULT_SOUND ? " rings\n" : " " + n.defaults + "\n");
          }
        });
    assertTrue(notified.toString(), notified.toString().contains("bob@example.com: Hi Alice rings\n"));
    String again = shown.substring(shown.lastIndexOf("> tap Settings"));
    assertTrue(again, again.contains("Vibrate\"\n                  widget_frame LinearLayout\n                    checkbox CheckBox [unchecked]"));
  }
}
