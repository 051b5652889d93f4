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
 * where a file of its name already is: the new name typed is taken too, and overwrite saves it under
 * that new name (the first file is kept); it is opened in a viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class AttachmentOverwriteFlowTest {

  @Test
  public void attachmentIsDownloadedRenamedOverwrittenAndOpened() throws Exception {
    File[] folder = new File[1];
    String shown = Phone.play(EmailListFlowTest.ADD_ACCOUNT
        + "--\ntap Minutes of Monday\ntap download_icon\ntype newName minutes-2.txt\ntap attachment_rename\n"
        + "tap attachment_overwrite\nwait 60 == EmailViewer\nquit\n",
        () -> {
          folder[0] = new File(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
              .getString("edittext_default_path_to_save_attachments", null));
          folder[0].mkdirs();
          try {
            Files.write(new File(folder[0], "minutes.txt").toPath(), "older".getBytes());
            Files.write(new File(folder[0], "minutes-2.txt").toPath(), "taken".getBytes());
          } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
          }
        });
    String details = shown.substring(shown.indexOf("> tap download_icon"), shown.indexOf("> type newName"));
    assertTrue(details, details.contains("== AttachmentDetailsActivity") && details.contains("attachment_overwrite"));
    assertArrayEquals(Files.readAllBytes(new File("stubs/relay/data/attachments/minutes.txt").toPath()),
        Files.readAllBytes(new File(folder[0], "minutes-2.txt").toPath()));
    assertEquals("older", new String(Files.readAllBytes(new File(folder[0], "minutes.txt").toPath())));
    String renamed = shown.substring(shown.indexOf("> tap attachment_rename"), shown.indexOf("> tap attachment_overwrite"));
    assertTrue(renamed, renamed.contains("newName EditText \"minutes-2.txt\""));
    String opened = shown.substring(shown.indexOf("> tap attachment_overwrite"));
    assertTrue(opened, opened.contains("(outside the app: Intent { act=android.intent.action.VIEW")
        && opened.contains("typ=text/plain cmp=com.example.viewer/.TextViewer"));
  }
}
