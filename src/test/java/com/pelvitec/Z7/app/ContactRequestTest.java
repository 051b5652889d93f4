package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.im.ContactListActivity;
import com.pelvitec.Z7.app.im.ImFront;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A contact request asks about its own sender: one in the intent that opens an IM account's
 * contact list, and each one that the status bar hands to the open IM screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestTest {

  @Test
  public void eachContactRequestAsksAboutItsSender() throws Exception {
    BoundZ7Service.start();
    ImHomeTest.addImAccount();

    Intent open = new Intent().putExtra("account_id", 5).putExtra("name_id", "gtalk").putExtra("from", "bob@example.com");
    Robolectric.buildActivity(ContactListActivity.class, open).setup();
    assertEquals(prompt("bob@example.com"), shownPrompt());

    ActivityController<ImFront> front = Robolectric.buildActivity(ImFront.class).setup();
    front.newIntent(request("carol@example.com"));
    assertEquals(prompt("carol@example.com"), shownPrompt());
    front.newIntent(request("grace@example.com"));
    assertEquals(prompt("grace@example.com"), shownPrompt());
  }

  /** As ImStatusBarNotifier's notification of a contact request opens IM. */
  private static Intent request(String from) {
    return new Intent("com.pelvitec.Z7.ACTION_IM").putExtra("accountId", 5).putExtra("from", from);
  }

  private static String prompt(String from) {
    return RuntimeEnvironment.getApplication().getString(R.string.subscription_prompt, from);
  }

  private static String shownPrompt() {
    shadowOf(Looper.getMainLooper()).idle();
    return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }
}
