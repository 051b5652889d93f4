package com.pelvitec.Z7.service.settings;

import static org.junit.Assert.assertEquals;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStoreTest;
import com.pelvitec.settings.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An account's stored settings row loads back as the handler of its content, with the values
 * committed to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStorageHandlerTest {

  @Test
  public void storedEmailSettingsLoadBackWithTheirValues() throws Exception {
    ClientMailSyncDataStoreTest.startRunningService();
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
