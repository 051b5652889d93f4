package com.pelvitec.Z7.app;

import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.Phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    String shown = AttachmentFlowTest.download("type newName minutes-2.txt\ntap attachment_rename\ntap attachment_overwrite\n",
        folder, "minutes.txt", "older", "minutes-2.txt", "taken");
    String renamed = shown.substring(shown.indexOf("> tap attachment_rename"), shown.indexOf("> tap attachment_overwrite"));
    assertTrue(renamed, renamed.contains("newName EditText \"minutes-2.txt\""));
    AttachmentFlowTest.assertSavedAndOpened(shown, folder[0], "> tap attachment_overwrite");
  }
}
