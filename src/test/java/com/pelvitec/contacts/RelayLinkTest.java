package com.pelvitec.contacts;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.provider.Z7ContentProvider;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.ServiceAdapter;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.preferences.common.Z7ServiceCallbackStub;
import com.pelvitec.provisioning.EndpointInfo;
import com.pelvitec.stub.relay.RelayStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ClientCore, made by Z7App and started by Z7Service as on a phone, against the relay stand-in
 * over TCP: challenge and registration, then encrypted traffic for the connector list and the
 * sign-in of an account (and its refusal with a wrong password).
 */
@RunWith(RobolectricTestRunner.class)
public class RelayLinkTest
{
  private RelayStandIn relay;

  @Before
  public void startRelay() throws Exception
  {
    relay = RelayStandIn.start(0, 0, new File("stubs/relay/data"));
    // this test's own email provider before the settings are written (see EasAccountSyncTest.signIn)
    Robolectric.setupContentProvider(Z7ContentProvider.class);
    Prefs.getInstance().edit().putString("relay_address", "127.0.0.1").putInt("relay_port", relay.getPort())
        .putString("validation_url", relay.getHttpUrl() + "/msisdn/validate?address=")
        .putString("gsd_address", relay.getHttpUrl() + "/gsd").commit();
  }

  @After
  public void stopRelay() throws Exception
  {
    relay.close();
  }

  /** Adds an account as the sign-in screen does, through the dispatcher's command path. */
  private static void signIn(IntArrayMap connector, String email, String password, StateListener listener)
  {
    IntArrayMap cx = new IntArrayMap(connector);
    cx.put(12, email);
    cx.put(20, email);
    cx.put(15, password);
    CallbackDispatcher.getInstance().sendCommand(cx, listener);
  }

  private static Account2 account(ClientCore core, String email)
  {
    for (Object o : core.getAccountStore().getAccounts())
    {
      if (email.equals(((Account2) o).email))
      {
        return (Account2) o;
      }
    }
    return null;
  }

  @Test
  public void registersListsConnectorsAndSignsInOverEncryptedLink() throws Exception
  {
    // Started and bound as the system does for the app; the core is ready once the app hears so.
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(Z7FeedContentProvider.class);
    Z7Service service = Robolectric.buildService(Z7Service.class, new Intent(app, Z7Service.class))
        .create().startCommand(0, 1).get();
    Intent bind = new Intent("com.pelvitec.Z7.service.IZ7Service").setPackage(app.getPackageName());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, Z7Service.class), service.onBind(bind));
    final Object[] remote = new Object[1];
    Z7App.getInstance().addPrimaryListener(new Handler(Looper.getMainLooper()), result -> remote[0] = result);
    assertNotNull(waitFor(() -> remote[0]));
    final ClientCore core = Z7App.getInstance().getService();
    core.getConnectionController().postConnectionState(true, NetworkType.WIFI);
    core.getConnectionController().start();

    // registered: the stand-in gave the client its address and a key, and the link uses AES
    assertTrue(waitFor(() -> core.getConnectionController().isConnected()));
    assertTrue(core.getSecretStore().getLocalAddress().getNodeId() >= 1000);
    EndpointInfo relayInfo = core.getSecretStore().findHandler((byte) 0, null, new ResultCode[1]);
    assertNotNull(relayInfo.getPublicKey());
    assertEquals(Arrays.asList(Short.valueOf((short) 64)), relayInfo.getCertificates());

    final Task[] done = new Task[1];
    Task connectors = new Task(TaskType.GET_AVAILABLE_CONNECTORS, null);
    // the listener hears the profile update sent first too, as AccountCreator's does
    connectors.setListener((task, status) -> done[0] = task.getType() == TaskType.GET_AVAILABLE_CONNECTORS ? task : done[0]);
    core.getTaskQueue().submitUpdateWithListener(connectors, true, ServiceAdapter.connectorTypesAll);
    assertNotNull(waitFor(() -> done[0]));
    List list = ((IntArrayMap) done[0].getProperty(10009)).getList(36);
    IntArrayMap connector = (IntArrayMap) list.get(0);
    assertEquals("Example Mail", connector.getString(11));

    // A refused sign-in reaches the screens as the provisioning-failed callback; the listener's
    // flag is false for the failures it hears (no connection, certificate, existing account).
    final boolean[] failed = new boolean[1];
    ((Z7RemoteService) remote[0]).registerFilteredCallback(new Z7ServiceCallbackStub()
    {
      @Override
      public void onStatus(Bundle result)
      {
        failed[0] |= result.getInt("event-id") == CallbackType2.Z7_CALLBACK_PROVISIONING_FAILED.getValue();
      }

      @Override
      public void onCallback2(Z7ServiceCallback cb)
      {
      }
    }, null);
    StateListener listener = new StateListener()
    {
      public void onStateChanged(int state, boolean ok)
      {
        failed[0] |= !ok;
      }

      public void onStateChangedDetail(int state, boolean ok, String errorText)
      {
        failed[0] |= !ok;
      }
    };
    signIn(connector, "alice@example.com", "not her password", listener);
    assertTrue(waitFor(() -> failed[0]));
    assertEquals(null, account(core, "alice@example.com"));

    failed[0] = false;
    signIn(connector, "alice@example.com", "secret", listener);
    assertNotNull(waitFor(() -> account(core, "alice@example.com")));
    assertFalse(failed[0]);
  }
}
