package com.pelvitec.Z7.service.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.provider.Z7ContentProvider;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.settings.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * An account's stored settings row loads back as the handler of its content, with the values
 * committed to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStorageHandlerTest {

  @Test
  public void storedEmailSettingsLoadBackWithTheirValues() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(Z7ContentProvider.class);
    Z7Service service = Robolectric.buildService(Z7Service.class, new Intent(app, Z7Service.class))
        .create().startCommand(0, 1).get();
    Z7RemoteService api = (Z7RemoteService) service.onBind(new Intent("com.pelvitec.Z7.service.IZ7Service"));
    for (int i = 0; i < 200 && !api.isRunning(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    Account2 account = Z7App.getInstance().getService().getAccountStore().createAccount((short) 1, "mail");
    Setting sizeLimit = new Setting((short) 256, 0, 2);
    SettingsStorageHandler stored = account.loadServiceSettings((short) 256);
    stored.setFlagged(sizeLimit, -1, (short) 0);
    stored.commit(); // the handler's row is written

    SettingsStorageHandler loaded = account.loadServiceSettings((short) 256);
    Object[] value = new Object[1];
    loaded.getFlagged(sizeLimit, value, new short[1]);
    assertEquals(EmailSettings.class, loaded.getClass());
    assertEquals(-1, value[0]);
  }
}
