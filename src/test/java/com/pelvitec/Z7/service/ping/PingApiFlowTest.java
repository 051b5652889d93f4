package com.pelvitec.Z7.service.ping;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.Z7.service.feed.FeedApiFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The ping service as another app uses it: it binds to IZ7DevicePingAPI, registers its descriptor
 * and key, and then gets what its server pushes through the relay (the relay stand-in's ping) as
 * a PING_MESSAGE broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class PingApiFlowTest {

  private final List<String> pushed = new ArrayList<>();
  private IBinder ping;

  /**
   * What another app's generated proxy does for sendPingWithExtra (the first transaction) or unregisterPing (the second);
   * returns once the relay has answered it (PingRegisterCallback).
   */
  private void call(int transaction, String... strings) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.pelvitec.Z7.common.ping.IZ7DevicePingAPI");
      for (String s : strings) {
        data.writeString(s);
      }
      ping.transact(transaction, data, reply, 0);
      reply.readException();
      assertNotNull(waitFor(() -> PingTracker.isRegistered(strings[0], strings[1]) == (transaction == IBinder.FIRST_CALL_TRANSACTION)));
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  @Test
  public void registeredAppGetsWhatItsServerPushes() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\n--\n--\nquit\n",
        () -> {
          app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              pushed.add(intent.getStringExtra("service_descriptor") + " " + intent.getStringExtra("text_payload"));
            }
          }, new IntentFilter("com.pelvitec.Z7.PING_MESSAGE"), "com.pelvitec.Z7.permission.ACCESS_EVENTS", null, Context.RECEIVER_EXPORTED);
          ping = FeedApiFlowTest.bind("com.pelvitec.Z7.service.ping.IZ7DevicePingAPI");
          assertNotNull(ping);
        },
        () -> {
          call(IBinder.FIRST_CALL_TRANSACTION, "news.example.org", "reader-42", "com.example.pingclient", "hello", "");
          assertTrue(Phone.relay().ping("news.example.org", "reader-42", "3 new stories"));
        },
        // a second app registers with the ping account that the first made, gets its push and unregisters
        () -> {
          call(IBinder.FIRST_CALL_TRANSACTION, "birds.example.net", "watcher-9", "com.example.birds", "hi", "");
          assertTrue(Phone.relay().ping("birds.example.net", "watcher-9", "a robin"));
          assertNotNull(waitFor(() -> pushed.size() == 2));
          call(IBinder.FIRST_CALL_TRANSACTION + 1, "birds.example.net", "watcher-9", "com.example.birds", "");
        });
    assertEquals(shown, "[news.example.org 3 new stories, birds.example.net a robin]", pushed.toString());
    assertFalse(Phone.relay().ping("birds.example.net", "watcher-9", "gone"));
  }
}
