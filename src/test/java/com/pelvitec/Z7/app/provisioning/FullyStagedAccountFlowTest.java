package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertTrue;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A fully staged account whose staged record has no connector id (38), as StagedAccountFlowTest
 * takes frank's: Accept alone sets it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class FullyStagedAccountFlowTest {

  @Test
  public void fullyStagedAccountWithoutConnectorIdIsSetUp() throws Exception {
    String shown = Phone.play("tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551230043\ntap next_button\n"
        + "wait 60 invitation\ntap Office Mail (invitation)\n--\ntap Accept\nwait 60 == ProvPost\nquit\n", () -> {
          for (Object staged : ProvSession.getInstance().excludedConnectors) {
            ((IntArrayMap) staged).remove(38);
          }
        });
    assertTrue(shown, shown.substring(shown.indexOf("> tap Accept")).contains("\n== ProvPost"));
  }
}
