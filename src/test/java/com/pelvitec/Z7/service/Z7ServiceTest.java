package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.provider.Z7ContentProvider;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.Z7.service.persistence.MeetingRequestHelper;
import com.pelvitec.Z7.service.eassync.EasAccountSyncTest;
import com.pelvitec.preferences.common.Z7Preference;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.preferences.common.Z7ServiceCallbackStub;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.SyncRangeInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Z7Service started and bound the way the app starts and binds it, then used for a scheduled task,
 * provider data and a UI callback.
 */
@RunWith(RobolectricTestRunner.class)
public class Z7ServiceTest {

  @Test
  public void startedAndBoundServiceRunsTasksKeepsDataAndCallsTheUiBack() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(Z7ContentProvider.class);
    Robolectric.setupContentProvider(Z7FeedContentProvider.class);

    // The system's part: start the service and hand its binder to the app's bind request.
    ServiceController<Z7Service> controller =
        Robolectric.buildService(Z7Service.class, new Intent(app, Z7Service.class)).create().startCommand(0, 1);
    Z7Service service = controller.get();
    Intent bind = new Intent("com.pelvitec.Z7.service.IZ7Service").setPackage(app.getPackageName());
    IBinder binder = service.onBind(bind);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, Z7Service.class), binder);

    // The app's part: bind and wait until the service reports it is running.
    final Z7RemoteService[] remote = new Z7RemoteService[1];
    Z7App.getInstance().addPrimaryListener(new Handler(Looper.getMainLooper()), result -> {
      remote[0] = (Z7RemoteService) result;
    });
    for (int i = 0; i < 200 && remote[0] == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    assertNotNull("service never became ready", remote[0]);

    // A task runs through the scheduler.
    CountDownLatch ran = new CountDownLatch(1);
    service.scheduler.submitRunnable(ran::countDown);
    assertTrue(ran.await(5, TimeUnit.SECONDS));

    // Accounts go to the email provider.
    AccountCache accounts = service.serviceContext.getAccountStore();
    Account2 account = accounts.createAccount((short) 1, "home");
    account.email = "home@example.org"; // read by the app lock when the account's broadcast arrives
    accounts.saveAccount(account);
    Cursor c = app.getContentResolver().query(AccountContract.accountsUri, new String[] { "name" },
        "account_id=?", new String[] { String.valueOf(account.accountId) }, null);
    try {
      assertTrue(c.moveToFirst());
      assertEquals("home", c.getString(0));
    } finally {
      c.close();
    }

    // An email in the provider is read back through the service's message store.
    ContentValues email = new ContentValues();
    email.put("account_id", account.accountId);
    email.put("folder_id", 1);
    email.put("subject", "lunch");
    long row = ContentUris.parseId(app.getContentResolver().insert(EmailsContract.EMAILS_URI, email));
    MailMessage message = (MailMessage) service.serviceContext.getStore(3, account.accountId).readItem((int) row);
    assertEquals("lunch", message.getSubject());

    // A setting written through the binder is read back through it.
    remote[0].setPreference(0, new Z7Preference("checkbox_vibrate", Boolean.TRUE));
    assertEquals(Boolean.TRUE, remote[0].getPreference(0, new Z7Preference("checkbox_vibrate", Boolean.FALSE)).getValue());

    // A registered UI callback hears the service's events.
    final CountDownLatch called = new CountDownLatch(1);
    final Bundle[] event = new Bundle[1];
    remote[0].registerFilteredCallback(new Z7ServiceCallbackStub() {
      @Override
      public void onStatus(Bundle result) {
        event[0] = result;
        called.countDown();
      }

      @Override
      public void onCallback2(Z7ServiceCallback cb) {
      }
    }, null);
    CallbackDispatcher.postCallbackWithArg(CallbackType2.Z7_NOTIFY_ACCOUNT_STATUS_CHANGED, account.accountId);
    assertTrue(called.await(5, TimeUnit.SECONDS));
    assertEquals(CallbackType2.Z7_NOTIFY_ACCOUNT_STATUS_CHANGED.getValue(), event[0].getInt("event-id"));
    assertEquals(account.accountId, event[0].getInt("result"));

    // A meeting that the user organized, deleted: its cancellation waits in the outbox under the
    // meeting's title.
    ContentValues outbox = new ContentValues();
    outbox.put("account_id", account.accountId);
    outbox.put("special_id", 2);
    app.getContentResolver().insert(FoldersContract.CONTENT_URI, outbox);
    CalendarEntry meeting = new CalendarEntry();
    meeting.setUid("Quarterly planning");
    assertEquals(0, MeetingRequestHelper.sendMeetingRequest(meeting, Collections.singletonList(new SyncRangeInfo()), 2, account));
    assertEquals(1, EasAccountSyncTest.rows(EmailsContract.EMAILS_URI, "subject", "Canceled: Quarterly planning"));

    // Destroyed, the service leaves none of its receivers on the application context.
    controller.destroy();
    for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
      assertFalse(receiver.broadcastReceiver.toString(), receiver.broadcastReceiver.getClass().getName()
          .matches(".*\\.(Battery|Connectivity|Email|Media|Storage)Receiver"));
    }
  }
}
