package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A body download reports event 68 twice (started, then done): a viewer registered for it gets
 * both, also when both come before it has handled the first, and none once it has unregistered.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallbackDispatcherTest {

  @Test
  public void bothReportsOfABodyDownloadReachTheViewer() throws Exception {
    List<Boolean> downloading = new ArrayList<Boolean>();
    Handler viewer = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        downloading.add(msg.getData().getBoolean("isDownloading"));
      }
    };
    BoundZ7Service.start();
    ServiceClient client = new ServiceClient(null);
    client.registerCallback(68, viewer);
    report(client, true);
    report(client, false);
    shadowOf(Looper.getMainLooper()).idle();
    client.unregisterCallback(68, viewer); // as the viewer's onStop: a later report no longer reaches it
    report(client, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[true, false]", downloading.toString());
  }

  /** Sends a body download report of event 68 as the service does, through the client's callback. */
  private static void report(ServiceClient client, boolean inProgress) {
    Bundle report = new Bundle();
    report.putInt("event-id", 68);
    report.putBoolean("isDownloading", inProgress);
    client.callbackDispatcher.onStatus(report);
  }
}
