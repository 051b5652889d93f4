package com.pelvitec.Z7.service.feed;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.stub.phone.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The feed service as another app uses it: it binds to IZ7DeviceFeedAPI, has the feed account
 * made, subscribes to a channel of the relay's feed store and searches it; the channel's items
 * (also one published later) and the search results reach it through the feed content provider,
 * and its unsubscribe removes the channel there and at the relay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class FeedApiFlowTest {

  private static final String NEWS = "http://news.example.org/rss";
  private IBinder feed;
  private String seen;

  /** What another app's generated proxy does: the interface token, then the call's argument, if any. */
  private void call(int code, Object argument) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.pelvitec.Z7.common.feed.IZ7DeviceFeedAPI");
      if (argument instanceof Long) {
        data.writeLong((Long) argument);
      } else if (argument != null) {
        data.writeString((String) argument);
      }
      feed.transact(IBinder.FIRST_CALL_TRANSACTION + code, data, reply, 0);
      reply.readException();
    } catch (RemoteException e) {
      throw new IllegalStateException(e);
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  /** Binds to the app's service for this action as another app does; its binder, once connected. */
  public static IBinder bind(String action) {
    Context app = RuntimeEnvironment.getApplication();
    IBinder[] bound = new IBinder[1];
    app.bindService(new Intent(action).setPackage(app.getPackageName()), new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        bound[0] = service;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    return waitFor(() -> bound[0]);
  }

  private static List<String> rows(String table, String column) {
    List<String> out = new ArrayList<>();
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
        Uri.parse("content://com.pelvitec.provider.feed/" + table), new String[] {column}, null, null, "_id")) {
      while (c != null && c.moveToNext()) {
        out.add(c.getString(0));
      }
    }
    return out;
  }

  @Test
  public void feedsReachTheAppThroughTheApi() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // the feed service asks the relay connection that an email account keeps up
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\n--\n--\n--\n--\n--\n--\nquit\n",
        () -> {
          Phone.relay().publishFeed(NEWS, "Harbour News", "Ferry back", "http://news.example.org/1", "The ferry runs again.");
          Phone.relay().publishFeed("http://sport.example.org/rss", "Sport Daily", "Cup final", "http://sport.example.org/1", "3:1");
          feed = bind("com.pelvitec.Z7.service.feed.IZ7DeviceFeedAPI");
          waitFor(() -> feed != null && Z7App.getInstance().getService().isConnected()); // the feed service needs both
        },
        () -> {
          call(0, null); // flush: make the feed account
          // until its feed service (282) is on, as ServiceHandler reports the account's activation, and
          // its data store is set up, after that: a subscribe before it fails ("Datastore not setup."); and
          // until the app has closed its connection, as it has no channel yet, both as the service came on
          // (Account2.setRange) and as ServiceHandler weighed its network needs (462, which AccountCache sends
          // 10 s after the account is made): a subscribe sent before that loses its answer and the channel
          // ("Dropping the sync data because the account is in quiet mode.")
          waitFor(() -> !CallbackDispatcher.getInstance().getHandler().hasMessages(462)
              && Z7App.getInstance().getService().getAccountStore().getAccounts().stream()
              .anyMatch(a -> a.isFeedAccount() && a.kindOf((short) 282) != 0 && a.getDataStore().getStore((short) 282) != null
                  && !a.getConnection().isOnline()));
        },
        () -> {
          call(1, NEWS); // getCount: subscribe
          waitFor(() -> rows("feeditems", "title").contains("Ferry back"));
        },
        () -> {
          Phone.relay().publishFeed(NEWS, "Harbour News", "New pier", "http://news.example.org/2", "Opens in May.");
          waitFor(() -> rows("feeditems", "title").contains("New pier"));
        },
        () -> {
          call(6, "harbour"); // remove: search
          waitFor(() -> !rows("feedsearch", "link").isEmpty());
        },
        () -> {
          seen = rows("feedchannels", "title") + " " + rows("feeditems", "title") + " " + rows("feedsearch", "link")
              + " " + Phone.relay().feedSubscribers(NEWS);
          call(2, Long.valueOf(rows("feedchannels", "_id").get(0))); // getCountSince: unsubscribe
        },
        () -> waitFor(() -> Phone.relay().feedSubscribers(NEWS) == 0 && rows("feeditems", "title").isEmpty()));
    assertEquals(shown, "[Harbour News] [Ferry back, New pier] [" + NEWS + "] 1", seen);
    assertEquals("[] [] 0", rows("feedchannels", "title") + " " + rows("feeditems", "title") + " "
        + Phone.relay().feedSubscribers(NEWS));
    assertFalse(shown, shown.contains("Something went wrong. Please try again. (0)")); // the feed service's start is no error
  }
}
