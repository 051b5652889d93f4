package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Send logs: the service zips the logs and the screen hands the archive, through the file
 * provider, to a mail app.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {

  @Test
  public void logsAreZippedAndHandedToAMailApp() throws Exception {
    BoundZ7Service.start();
    SendLogs screen = Robolectric.buildActivity(SendLogs.class).setup().get();
    Intent send = null;
    for (int i = 0; i < 50 && send == null; i++) {
      BoundZ7Service.idle();
      send = shadowOf(screen).getNextStartedActivity();
    }
    assertNotNull("no mail app was asked to send the logs", send);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/zip", send.getType());
    Uri archive = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.pelvitec.provider.file", archive.getAuthority());
    InputStream in = new FileInputStream(archive.getPath());
    try {
      assertEquals('P', in.read());
      assertEquals('K', in.read());
    } finally {
      in.close();
    }
  }
}
