package com.pelvitec.Z7.service.eassync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.Data;

import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.Z7ContentProvider;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.StateListener;
import com.pelvitec.Z7.service.eas.sync.FolderCache;
import com.pelvitec.eas.EasSessionManager;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.stub.eas.EasServer;
import com.pelvitec.stub.phone.Phone;
import com.pelvitec.stub.relay.RelayStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A work account added as the sign-in screen adds one (the relay signs it in, then the service
 * sets up its ActiveSync session) against the ActiveSync stand-in: validated, provisioned, its
 * inbox synced into the email provider, a mail sent, a new mail pushed, and a remote wipe; its
 * contacts and calendar, turned on as the services screen does, synced into the system's providers.
 */
@RunWith(RobolectricTestRunner.class)
// by name, so the remote wipe's test runs last: the service's threads finish its aftermath
// (provisioning again, syncing) after the test, and would meet the next test's run
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EasAccountSyncTest {

  private RelayStandIn relay;
  private EasServer server;
  private ClientCore core;

  @After
  public void tearDown() throws Exception {
    // the process ends here: its sessions (by account id) and cached preferences go with it
    for (Object account : core.getEasAccounts()) {
      EasSessionManager.getInstance().removeSession(((EasAccount) account).getAccountId());
    }
    ((Map<?, ?>) ReflectionHelpers.getStaticField(Prefs.class, "instances")).clear();
    relay.close();
    server.stop();
  }

  /** The condition's value once it holds, running the main looper meanwhile; null after about two minutes (a busy machine). */
  @SneakyThrows
  public static <T> T waitFor(Callable<T> condition) {
    for (int i = 0; i < 600; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      T value = condition.call();
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      Thread.sleep(100);
    }
    return null;
  }

  /** A column of the account's mail with this subject in the email provider, or null. */
  public static String mail(String column, String subject) {
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EmailsContract.EMAILS_URI,
        new String[] {column}, "subject=?", new String[] {subject}, null);
    try {
      return c != null && c.moveToFirst() ? String.valueOf(c.getString(0)) : null;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * The service started against the stand-ins and carol's work account added as the sign-in
   * screen adds it; returns once its inbox is synced.
   */
  private ClientCore signIn() throws Exception {
    relay = RelayStandIn.start(0, 0, new File("stubs/relay/data"));
    server = new EasServer(new File("stubs/eas/data"));
    String url = "http://127.0.0.1:" + server.start(0);
    // this test's own email provider before the settings are written: one that a thread of the
    // previous test created during Robolectric's reset may still be registered, attached to that
    // test's application and database
    Robolectric.setupContentProvider(Z7ContentProvider.class);
    Prefs.getInstance().edit().putString("relay_address", "127.0.0.1").putInt("relay_port", relay.getPort())
        .putString("validation_url", relay.getHttpUrl() + "/msisdn/validate?address=")
        .putString("gsd_address", relay.getHttpUrl() + "/gsd").commit();
    // the system's part: the app's account types, the calendar and contacts providers
    Application app = Phone.prepare();
    Z7Service service = Robolectric.buildService(Z7Service.class, new Intent(app, Z7Service.class))
        .create().startCommand(0, 1).get();
    Intent bind = new Intent("com.pelvitec.Z7.service.IZ7Service").setPackage(app.getPackageName());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, Z7Service.class), service.onBind(bind));
    final Object[] remote = new Object[1];
    Z7App.getInstance().addPrimaryListener(new Handler(Looper.getMainLooper()), result -> remote[0] = result);
    assertNotNull(waitFor(() -> remote[0]));
    core = Z7App.getInstance().getService();
    // the user has made the app a device administrator and set a device password, as the policy
    // asks (AddWorkAccountFlowTest)
    final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    shadowOf(dpm).setActiveAdmin(new ComponentName(app, com.pelvitec.Z7.service.eas.policies.FroyoSecurityPolicy.AdminReceiver.class));
    shadowOf(dpm).setActivePasswordSufficient(true);
    core.getConnectionController().start();
    assertTrue(waitFor(() -> core.getConnectionController().isConnected()));

    // the connector the set-up screens send for a work account: ActiveSync URL, user, password
    IntArrayMap cx = new IntArrayMap();
    cx.put(10, (short) 8);
    cx.put(11, "Work Mail");
    cx.put(49, "work.example.com");
    cx.put(24, url);
    cx.put(20, "carol");
    cx.put(15, "carolpass");
    final boolean[] failed = new boolean[1];
    CallbackDispatcher.getInstance().sendCommand(cx, new StateListener() {
      public void onStateChanged(int state, boolean ok) {
        failed[0] |= !ok;
      }

      public void onStateChangedDetail(int state, boolean ok, String errorText) {
        failed[0] |= !ok;
      }
    });
    // OPTIONS, Provision and its acknowledgement, Settings, FolderSync, Sync of the inbox, and
    // the body of each new mail fetched with ItemOperations
    String body = waitFor(() -> mail("body", "Quarterly report"));
    assertNotNull(body);
    assertTrue(body, body.contains("the quarterly report is attached"));
    assertFalse(failed[0]);
    return core;
  }

  @Test
  public void workAccountValidatesProvisionsSyncsSendsAndGetsPushed() throws Exception {
    ClientCore core = signIn();
    final DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
    EasAccount account = (EasAccount) core.getEasAccounts().get(0);
    assertEquals(4, account.sendPendingTransmissions().getPolicy().getPolicy().getMinPasswordLength());
    EmailMessage mail = new EmailMessage();
    mail.setFrom(new EmailAddress(null, null)); // as composed, for the server to set
    mail.setTo(new EmailAddress[] {new EmailAddress("carol@work.example.com", "Carol")});
    mail.setSubject("Lunch on Friday?");
    mail.setText("Are you in?");
    account.releaseSyncAdapter().addEmail(0, 0, mail, 0);
    assertTrue(waitFor(() -> server.subjects("carol", 2).contains("Lunch on Friday?")));

    // the inbox is watched with Ping once synced: a new mail there is pushed and synced
    server.deliver("carol", "dave@work.example.com", "Pushed", "New mail");
    assertNotNull(waitFor(() -> mail("body", "Pushed")));
    assertTrue(mail("_from", "Lunch on Friday?").contains("carol@work.example.com"));

    // a directory search without a hit ends too: the service says so (event 51) as to the search screen
    boolean[] searchEnded = new boolean[1];
    Z7App.getInstance().getServiceInterface().registerFilteredCallback(new AppCallback(new Handler(Looper.getMainLooper())) {
      @Override
      public void onBundleCallback(Bundle bundle) {
        searchEnded[0] |= bundle.getInt("event-id") == 51;
      }
    }, null);
    core.getContactManager().searchMailRecipient("Nobody");
    assertTrue(waitFor(() -> searchEnded[0]));

    // a remote wipe: the next request is refused, the device provisions again, acknowledges the
    // wipe and wipes itself
    server.remoteWipe("carol");
    server.deliver("carol", "dave@work.example.com", "Wipe", "now");
    assertTrue(waitFor(() -> shadowOf(dpm).getWipeCalledTimes() > 0));
  }

  /** Rows of a table of a system provider (contacts, calendar) where the column has the value. */
  public static int rows(Uri uri, String column, String value) {
    Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, column + "=?",
        new String[] {value}, null);
    try {
      return c == null ? 0 : c.getCount();
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  @Test
  public void contactsTurnedOnSyncIntoTheContactsProviderAndChangesArePushed() throws Exception {
    ClientCore core = signIn();
    // as the services screen turns contacts on: the Android sync setting, then the service
    Z7App.getInstance().getServiceInterface().getMessageCount(((EasAccount) core.getEasAccounts().get(0)).getAccountId(), 258, 1);
    assertNotNull(waitFor(() -> rows(Data.CONTENT_URI, Data.DATA1, "erin@supplier.example.com") > 0));
    // the contacts folder is watched with Ping from then on: a contact changed on the server
    server.changeContactEmail("carol", "erin@supplier.example.com", "erin@partner.example.com");
    assertNotNull(waitFor(() -> rows(Data.CONTENT_URI, Data.DATA1, "erin@partner.example.com") > 0));
  }

  @Test
  public void calendarTurnedOnSyncsIntoTheCalendarProvider() throws Exception {
    ClientCore core = signIn();
    Z7App.getInstance().getServiceInterface().getMessageCount(((EasAccount) core.getEasAccounts().get(0)).getAccountId(), 257, 1);
    assertNotNull(waitFor(() -> rows(Events.CONTENT_URI, Events.TITLE, "Team meeting") > 0));

    // two calendars of one name under different parents are both there at the next start
    EasAccount account = (EasAccount) core.getEasAccounts().get(0);
    List<Folder> projects = new ArrayList<Folder>();
    for (String parent : new String[] {"7", "8"}) {
      Folder folder = new Folder();
      folder.setServerId("projects-" + parent);
      folder.setParentId(parent);
      folder.setDisplayName("Projects");
      folder.setType(8);
      projects.add(folder);
    }
    new FolderCache(Prefs.open("EasFolders-projects"), null, account).addFolders(projects);
    assertEquals(2, new FolderCache(Prefs.open("EasFolders-projects"), null, account).getFolders().size());
  }
}
