package com.pelvitec.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An attachment shared from another app's provider is uploaded whole in chunks, also when its
 * stream, like a pipe's, reports less available than it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamChunkerTest {

  @Test
  public void aStreamReportingLessThanItHoldsIsChunkedWhole() throws Exception {
    byte[] photo = new byte[70000];
    for (int i = 0; i < photo.length; i++) {
      photo[i] = (byte) (i * 31);
    }
    Uri uri = Uri.parse("content://com.example.gallery/photo/1");
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
        () -> new ByteArrayInputStream(photo) {
          @Override
          public synchronized int available() {
            return Math.min(super.available(), 4096); // what a pipe has buffered
          }
        });
    ChunkedTransfer chunker = StreamChunkerFactory.getInstance().createTransfer(DefaultStoreFactory.getInstance());
    chunker.setChunkSize(32768);
    chunker.setTarget(new StreamSource(uri.toString()));

    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    for (Chunk chunk = chunker.nextChunk(); chunk != null; chunk = chunker.nextChunk()) {
      sent.write(chunk.readData());
    }
    assertEquals(photo.length, chunker.getOffset());
    assertArrayEquals(photo, sent.toByteArray());
  }
}
