package com.pelvitec.Z7.app.provisioning;

import static org.junit.Assert.assertTrue;

import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An account whose mail server's certificate the relay stand-in does not trust: signing in asks
 * whether to connect anyway; No keeps the sign-in page (signing in asks again), Accept sets it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class UntrustedCertificateFlowTest {

  @Test
  public void untrustedCertificateIsAskedForAtSignIn() throws Exception {
    String shown = Phone.play("tap addAccount\nwait 60 == ProvPhone\ntype phone_number 5551234567\ntap next_button\nwait 60 Example Mail\n"
        + "tap Example Mail\nwait 60 == ProvLogin\ntype user_name erin@example.com\ntype password erinpass\ntap next_button\n"
        + "wait 60 Connect anyway\ntap No\ntap next_button\nwait 60 Connect anyway\ntap Accept\nwait 60 == ProvPost\n"
        + "tap next_button\ntap next_button\ntap next_button\nwait 60 Self-signed\nquit\n");
    String no = shown.substring(shown.indexOf("> tap No"), shown.indexOf("> tap Accept"));
    assertTrue(no, no.startsWith("> tap No\n== ProvLogin\n") && no.contains("Connect anyway?"));
    String accept = shown.substring(shown.indexOf("> tap Accept"));
    assertTrue(accept, accept.contains("Account ready") && accept.contains("subject TextView \"Self-signed\""));
  }
}
