package com.pelvitec.Z7.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.pelvitec.Z7.provider.Z7ContentProvider;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.Z7Service;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: starts Z7Service and binds the app to it as the system would, then waits until
 * the app reports the service connected.
 */
final class BoundZ7Service {

  private BoundZ7Service() {
  }

  static Z7Service start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(Z7ContentProvider.class, "com.pelvitec.provider.email");
    Robolectric.setupContentProvider(Z7FeedContentProvider.class, "com.pelvitec.provider.feed");
    Z7Service service = Robolectric.buildService(Z7Service.class, new Intent(app, Z7Service.class))
        .create().startCommand(0, 1).get();
    Intent bind = new Intent("com.pelvitec.Z7.service.IZ7Service").setPackage(app.getPackageName());
    IBinder binder = service.onBind(bind);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName(app, Z7Service.class), binder);
    Z7App.getInstance().reconnect();
    for (int i = 0; i < 200 && !Z7App.getInstance().isServiceConnected(); i++) {
      idle();
    }
    assertTrue("service never connected", Z7App.getInstance().isServiceConnected());
    return service;
  }

  static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Thread.sleep(10);
  }
}
