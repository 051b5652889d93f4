package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.provisioning.ProvConnectorsList;
import com.pelvitec.Z7.app.provisioning.ProvPhone;
import com.pelvitec.Z7.app.provisioning.Provisioning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

  @Test
  public void setUpStartsWithThePhoneNumberAndGoesOnToTheConnectorsOnlyWithANumber() throws Exception {
    BoundZ7Service.start();
    Intent start = new Intent(RuntimeEnvironment.getApplication(), Provisioning.class)
        .putExtra("isFirst", true).putExtra("filter", 1).putExtra("prov_go_to_inbox", true);
    Activity provisioning = Robolectric.buildActivity(Provisioning.class, start).setup().get();
    Intent phoneIntent = shadowOf(provisioning).getNextStartedActivity();
    assertEquals(ProvPhone.class.getName(), phoneIntent.getComponent().getClassName());

    Activity phone = Robolectric.buildActivity(ProvPhone.class, phoneIntent).setup().get();
    ((EditText) phone.findViewById(R.id.phone_number)).setText("");
    phone.findViewById(R.id.next_button).performClick();
    assertNull(shadowOf(phone).getNextStartedActivity());

    ((EditText) phone.findViewById(R.id.phone_number)).setText("+15550100");
    phone.findViewById(R.id.next_button).performClick();
    Intent connectors = shadowOf(phone).getNextStartedActivity();
    assertEquals(ProvConnectorsList.class.getName(), connectors.getComponent().getClassName());
    assertTrue(connectors.getBooleanExtra("isFirst", false));
    assertEquals(1, connectors.getIntExtra("filter", 0));
  }
}
