package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.stub.phone.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app writes its log files from the start, and the service's start rolls them (the ROLL_LOGS
 * task): the logs go into a new archive and archives past their age are pruned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class LogFilesFlowTest {

  @Test
  public void startArchivesTheLogFilesAndPrunesOldArchives() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    File internal = new File(app.getFilesDir(), "logs");
    internal.mkdirs();
    File old = new File(internal, "z7-android-logs-old.zip");
    Files.write(old.toPath(), new byte[] { 1 });
    old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
    File archives = new File(app.getCacheDir(), "archives");
    UnsharedCommon.getDefaultPrefs().edit().putString("log_compress_path", archives.getPath()).commit();

    Phone.play("--\nquit\n", () -> waitFor(() -> !old.exists())); // pruned once archived

    File[] zips = archives.listFiles(new ArchiveFileFilter());
    assertTrue("no archive made at the start", zips != null && zips.length == 1);
    int logs = 0;
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zips[0].toPath()))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        logs += e.getName().endsWith(".log") && in.readAllBytes().length > 0 ? 1 : 0;
      }
    }
    assertTrue("the archive holds no written log file", logs > 0);
    assertFalse("an archive older than the limit was kept", old.exists());
  }
}
