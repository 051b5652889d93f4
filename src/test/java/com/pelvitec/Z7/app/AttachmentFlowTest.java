package com.pelvitec.Z7.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.pelvitec.Z7.app.email.EmailListFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The attachment of a message on the relay stand-in is downloaded into the attachment folder,
 * where a file of its name already is: it is saved under a new name and opened in a viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AttachmentFlowTest {

  @Test
  public void attachmentIsDownloadedRenamedSavedAndOpened() throws Exception {
    File[] folder = new File[1];
    String shown = download("type newName minutes-2.txt\ntap attachment_rename\n", folder, "minutes.txt", "older");
    String details = shown.substring(shown.indexOf("> tap download_icon"), shown.indexOf("> type newName"));
    assertTrue(details, details.contains("== AttachmentDetailsActivity") && details.contains("attachment_overwrite"));
    assertSavedAndOpened(shown, folder[0], "> tap attachment_rename");
  }

  /**
   * Signs in, opens "Minutes of Monday" and taps its attachment's download, with the attachment
   * folder (set in folder[0]) holding the given files (name, then text), then takes the steps and
   * waits for the viewer.
   */
  static String download(String steps, File[] folder, String... files) throws Exception {
    return Phone.play(EmailListFlowTest.ADD_ACCOUNT
        + "--\ntap Minutes of Monday\ntap download_icon\n" + steps + "wait 60 == EmailViewer\nquit\n",
        () -> {
          folder[0] = new File(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
              .getString("edittext_default_path_to_save_attachments", null));
          folder[0].mkdirs();
          try {
            for (int i = 0; i < files.length; i += 2) {
              Files.write(new File(folder[0], files[i]).toPath(), files[i + 1].getBytes());
            }
          } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
          }
        });
  }

  /** The attachment is saved as minutes-2.txt, minutes.txt is kept, and after the step the saved file opens in a viewer. */
  static void assertSavedAndOpened(String shown, File folder, String step) throws Exception {
    assertArrayEquals(Files.readAllBytes(new File("stubs/relay/data/attachments/minutes.txt").toPath()),
        Files.readAllBytes(new File(folder, "minutes-2.txt").toPath()));
    assertEquals("older", new String(Files.readAllBytes(new File(folder, "minutes.txt").toPath())));
    String opened = shown.substring(shown.indexOf(step));
    assertTrue(opened, opened.contains("(outside the app: Intent { act=android.intent.action.VIEW")
        && opened.contains("typ=text/plain cmp=com.example.viewer/.TextViewer"));
  }
}
