package com.pelvitec.Z7.app;

import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.mail;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.rows;
import static com.pelvitec.Z7.service.eassync.EasAccountSyncTest.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.provisioning.AddEmailAccountFlowTest;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.stub.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The relay stand-in reports that alice's mail server certificate is no longer trusted: Home asks
 * whether to connect anyway. After No her mail is held, and Check mail asks again; Yes signs her
 * in again, allowing it, so that the held mail comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
public class CertificatePromptFlowTest {

  @Test
  public void homeAsksAndYesSignsInAgain() throws Exception {
    String shown = Phone.play(AddEmailAccountFlowTest.ADD_EMAIL_ACCOUNT + "tap Home\n--\nwait 60 Connect anyway\ntap No\n--\n"
        + "tap account_name\nmenu Check mail\nwait 60 Connect anyway\ntap Yes\n--\nquit\n",
        // reported once her set-up is through (status 3): a relogin event while it signs in is taken for its answer
        () -> waitFor(() -> rows(AccountContract.accountsUri, "status", "3") > 0 && Phone.relay().untrustCertificate("alice@example.com")),
        // bob's mail reaches her mail server, unpushed: the next mail check would bring it
        () -> Phone.relay().storeMail("bob@example.com", "alice@example.com", "Held", "Hi"),
        () -> assertNotNull(waitFor(() -> mail("_id", "Held"))));
    String prompt = shown.substring(shown.indexOf("> wait 60 Connect anyway"), shown.indexOf("> tap No"));
    assertTrue(prompt, prompt.contains("== EmailFront [dialog]") && prompt.contains("DialogTitle \"Untrusted certificate\"")
        && prompt.contains("\"The security certificate of the server is not trusted. Connect anyway?\"") && prompt.contains("button2 Button \"No\""));
    // Check mail brings not the mail but the question again
    String again = shown.substring(shown.indexOf("> menu Check mail"), shown.indexOf("> tap Yes"));
    assertTrue(again, again.contains("DialogTitle \"Untrusted certificate\"") && !again.contains("\"Held\""));
  }
}
