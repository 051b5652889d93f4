package com.pelvitec.Z7.service.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.provider.Z7ContentProvider;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.ValueItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;

/**
 * Mail and folders handed to the mail sync store land in the email provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientMailSyncDataStoreTest {

  private ClientMailSyncDataStore store;

  @Before
  public void setUp() throws Exception {
    startRunningService();
    ClientCore core = Z7App.getInstance().getService();
    Account2 account = core.getAccountStore().createAccount((short) 1, "mail");
    store = new ClientMailSyncDataStore(core, new AccountDataCache(core, account));
  }

  /** Starts Z7Service as the system would and waits until its engine says it is running. */
  public static void startRunningService() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(Z7ContentProvider.class);
    Z7Service service = Robolectric.buildService(Z7Service.class, new Intent(app, Z7Service.class))
        .create().startCommand(0, 1).get();
    // the engine starts on the service's handler thread; the service says when it is running
    Z7RemoteService api = (Z7RemoteService) service.onBind(new Intent("com.pelvitec.Z7.service.IZ7Service"));
    for (int i = 0; i < 200 && !api.isRunning(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
  }

  private int addFolder(String name) {
    SyncRequest[] ids = new SyncRequest[1];
    ValueItem folder = new ValueItem(2);
    folder.setValue(name);
    assertEquals(ResultCode.CREATED, store.sendRequestWithFiles(null, folder, ids, new SyncTransport[1]));
    return ((FolderIdentifier) ids[0]).getLocalId();
  }

  private int addMail(int folder, String subject) {
    MailMessage mail = new MailMessage();
    mail.setSubject(subject);
    mail.setBody("body of " + subject);
    mail.setDeliveryTime(new Date(1700000000000L));
    mail.setUnread(true);
    SyncMessage[] ids = new SyncMessage[1];
    assertEquals(ResultCode.CREATED,
        store.sendWithItemsAndFiles(new FolderIdentifier(folder, 0), mail, ids, new SyncTransport[1]));
    return ((SyncItemIdentifier) ids[0]).getIntId2();
  }

  @Test
  public void syncedMailIsStoredReadBackMarkedMovedAndDeleted() {
    int inbox = addFolder("Inbox");
    int id = addMail(inbox, "hello");

    MailMessage stored = store.getMail(id);
    assertEquals("hello", stored.getSubject());
    assertEquals("body of hello", stored.getBody());
    assertTrue(stored.isUnread());
    assertTrue(store.newerMailArrived);

    store.markEmailsRead(Collections.singletonList(new Z7EmailId(3, inbox, id)), true);
    assertFalse(store.getMail(id).isUnread());

    store.deleteMailLocal(inbox, id);
    assertNull(store.getMail(id));

    // deleting moves mail to the special folder 3, only once there is one
    id = addMail(inbox, "old");
    Z7EmailId key = new Z7EmailId(3, inbox, id);

    assertTrue(store.moveEmailsToSpecialFolder(Collections.singletonList(key), 3).isEmpty());

    SyncItemInfo trash = new SyncItemInfo(0, "Deleted Items", -1, 3, true);
    store.saveSyncItemInfo(trash);
    assertEquals(Integer.valueOf(trash.localId), store.getFolderIdForSpecial(3));
    assertEquals(3, store.getSpecialIdForFolder(trash.localId));

    assertEquals(1, store.moveEmailsToSpecialFolder(Collections.singletonList(key), 3).size());
  }

  @Test
  public void storedHtmlMailIsReadBackWithItsBody() {
    int inbox = addFolder("Inbox");
    MailMessage mail = new MailMessage();
    mail.setSubject("html");
    mail.setContentType("text/html");
    mail.setBody("<p>Hello</p>");
    mail.setDeliveryTime(new Date(1700000000000L));
    SyncMessage[] ids = new SyncMessage[1];
    assertEquals(ResultCode.CREATED,
        store.sendWithItemsAndFiles(new FolderIdentifier(inbox, 0), mail, ids, new SyncTransport[1]));

    assertEquals("<p>Hello</p>", store.getMail(((SyncItemIdentifier) ids[0]).getIntId2()).getBody());
  }
}
