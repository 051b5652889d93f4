package com.pelvitec.Z7.service;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.stub.phone.Phone;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A push trigger SMS from the relay (its text made by the relay stand-in) reaches TriggerReceiver,
 * which starts Z7Service with the payload; the service decrypts it and brings the relay
 * connection, lost with the network, back up at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class SmsTriggerFlowTest {

  private final List<Boolean> connected = new ArrayList<>();
  private final String[] trigger = new String[1];

  /** A GSM SMS-DELIVER PDU of 7-bit text (the trigger uses only characters the alphabet keeps at their ASCII codes). */
  static byte[] deliverPdu(String from, String text) {
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(0); // no service centre address
    pdu.write(0x04); // SMS-DELIVER, no more messages
    pdu.write(from.length());
    pdu.write(0x91);
    String digits = from.length() % 2 == 0 ? from : from + "F";
    for (int i = 0; i < digits.length(); i += 2) {
      pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
    }
    pdu.write(0); // protocol
    pdu.write(0); // 7-bit default alphabet
    pdu.write(new byte[] { 0x62, 0x21, 0x41, (byte) 0x80, 0, 0, 0 }, 0, 7); // time stamp
    pdu.write(text.length());
    int bits = 0;
    int carry = 0;
    for (char c : text.toCharArray()) {
      carry |= (c & 0x7f) << bits;
      bits += 7;
      while (bits >= 8) {
        pdu.write(carry & 0xff);
        carry >>= 8;
        bits -= 8;
      }
    }
    if (bits > 0) {
      pdu.write(carry & 0xff);
    }
    return pdu.toByteArray();
  }

  /** Records whether the relay connection is up, once it is as expected (or waitFor gives up). */
  private void connected(boolean up) {
    waitFor(() -> Z7App.getInstance().getService().getConnectionController().isConnected() == up);
    connected.add(Z7App.getInstance().getService().getConnectionController().isConnected());
  }

  @Test
  public void triggerSmsBringsTheConnectionBack() throws Exception {
    Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "--\n--\n--\nquit\n",
        () -> {
          // made while the client is connected (null before): the relay knows the key of that connection
          trigger[0] = "Z7TRIGGER:7779 " + waitFor(() -> Phone.relay().smsTrigger("alice@example.com", true));
          NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
              ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType(), 0, true, NetworkInfo.State.DISCONNECTED);
          RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
              .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        },
        () -> {
          connected(false);
          RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
              .putExtra("pdus", new Object[] { deliverPdu("5550100", trigger[0]) }).putExtra("format", "3gpp"));
        },
        () -> connected(true));
    assertEquals("[false, true]", connected.toString());
  }
}
