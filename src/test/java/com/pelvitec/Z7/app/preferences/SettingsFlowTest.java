package com.pelvitec.Z7.app.preferences;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import android.os.Environment;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Settings on the device stand-in: general settings changed before any account is added (the
 * attachment folder chosen in the file browser); email
 * account settings: no size limit, quiet nights turned on and their start set through the time picker reach the
 * service, which sends them to the relay stand-in, and the screen shows them again when reopened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class SettingsFlowTest {

  @Test
  public void quietTimeReachesTheServiceAndIsShownAgain() throws Exception {
    // a night that covers now (11:30 PM to 7 AM) stops push before the settings go out: the phone's clock reads about noon
    long east = 720 - TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()) % 1440;
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", east < 0 ? "-" : "+", Math.abs(east) / 60, Math.abs(east) % 60)));
    String shown = Phone.play("--\nmenu General settings\ntap Vibrate\ntap Attachment folder\ntap ..\ntap Saved\ntap note.txt\nkey BACK\n"
        + AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "tap Home\n"
        + "hold account_name\ntap Settings\ntap Size limit per email\ntap No limit\ntap At night\n"
        + "tap Night starts at\ntap toggle_mode\ntype input_hour 11\ntype input_minute 30\ntap toggle_mode\ntap pm_label\n"
        + "tap button1\nkey BACK\n--\nhold account_name\ntap Settings\ntap Pause\nkey BACK\nquit\n",
        () -> {
          File saved = new File(Environment.getExternalStorageDirectory(), "Saved"); // a folder on the card with a file
          try {
            saved.mkdirs();
            new File(saved, "note.txt").createNewFile();
          } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
          }
        },
        () -> waitFor(() -> new Date(TimeUnit.MINUTES.toMillis(23 * 60 + 30)).equals(Phone.relay().setting("alice@example.com", 0, 0, 4))
            && "-1".equals(String.valueOf(Phone.relay().setting("alice@example.com", 256, 0, 2)))));
    String chosen = shown.substring(shown.indexOf("> tap note.txt"), shown.indexOf("> key BACK"));
    assertTrue(chosen, chosen.contains("== GeneralPreferencesActivity") && chosen.contains("/Saved\"")); // the folder of the file tapped
    String changed = shown.substring(shown.indexOf("> tap button1"), shown.indexOf("> key BACK", shown.indexOf("> tap button1")));
    assertTrue(changed, changed.contains("summary TextView \"11:30 PM\""));
    // the night's start is when push stops, sent as a time of day
    assertEquals(new Date(TimeUnit.MINUTES.toMillis(23 * 60 + 30)), Phone.relay().setting("alice@example.com", 0, 0, 4));
    assertEquals("-1", String.valueOf(Phone.relay().setting("alice@example.com", 256, 0, 2))); // the mail body's size: no limit
    String again = shown.substring(shown.lastIndexOf("> key BACK"));
    assertTrue(again, again.contains("checkbox CheckBox [checked]") && again.contains("summary TextView \"11:30 PM\""));
  }
}
