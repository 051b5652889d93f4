package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.pelvitec.stub.phone.Phone;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Send logs from the general settings on the device stand-in: the service zips the logs and the
 * screen hands the archive to a mail app, which reads it through the app's file provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class SendLogsFlowTest {

  @Test
  public void logsAreZippedAndHandedToAMailApp() throws Exception {
    int[] head = new int[2];
    String shown = Phone.play("menu General settings\ntap Send logs\nwait 30 == GeneralPreferencesActivity\n--\nquit\n",
        () -> {
          Uri archive = Phone.sentOut.getParcelableExtra(Intent.EXTRA_STREAM);
          try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(archive)) {
            head[0] = in.read();
            head[1] = in.read();
          } catch (Exception e) {
            throw new AssertionError(archive.toString(), e);
          }
        });
    assertTrue(shown, shown.contains("(no activity of this app takes Intent { act=android.intent.action.SEND typ=application/zip"));
    assertEquals("PK", "" + (char) head[0] + (char) head[1]);
  }
}
