package com.pelvitec.Z7.service.eas.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.provider.Z7ContentProvider;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.sync2.MailMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A mail from the Exchange server becomes the client's mail record and back.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSyncHandlerTest {

  @Test
  public void serverMailSurvivesTheClientRecord() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(Z7ContentProvider.class);
    Z7Service service = Robolectric.buildService(Z7Service.class, new Intent(app, Z7Service.class))
        .create().startCommand(0, 1).get();
    // the engine starts on the service's handler thread; the service says when it is running
    Z7RemoteService api = (Z7RemoteService) service.onBind(new Intent("com.pelvitec.Z7.service.IZ7Service"));
    for (int i = 0; i < 200 && !api.isRunning(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    EasAccount account = (EasAccount) Z7App.getInstance().getService().getAccountStore().createAccount((short) 8, "work");
    EmailSyncHandler handler = new EmailSyncHandler(account);

    EmailMessage email = new EmailMessage("5:1");
    email.setSubject("status");
    email.setText("first part");
    email.setTimeStamp(1700000000000L);
    email.setImportance(2);
    email.setRead(Boolean.FALSE);
    email.setFrom(new EmailAddress("boss@example.com", "Boss"));
    email.setTo(new EmailAddress[] { new EmailAddress("me@example.com", "Me") });
    email.setCc(new EmailAddress[] { new EmailAddress("team@example.com", null) });
    email.setReplyTo(new EmailAddress[] { new EmailAddress("desk@example.com", null) });
    email.setMissingBodySize(40);

    MailMessage mail = handler.toMailMessage(email);
    assertEquals("boss@example.com", mail.getSender().getAddress());
    assertTrue(mail.isUnread());
    // a partial body: the full size is estimated from what arrived and what is missing
    assertEquals(("first part".length() + 40) * 2, mail.getBodyInfo().getFullSize());

    EmailMessage back = handler.newEmailFrom(mail);
    assertEquals("status", back.getSubject());
    assertEquals("first part", back.getText());
    assertEquals(Long.valueOf(1700000000000L), back.getTimeStamp());
    assertEquals(2, back.getImportance());
    assertEquals("boss@example.com", back.getFrom().getAddress());
    assertEquals("me@example.com", back.getTo()[0].getAddress());
    assertEquals("team@example.com", back.getCc()[0].getAddress());
    assertEquals(0, back.getBcc().length);
    assertEquals("desk@example.com", back.getReplyTo()[0].getAddress());
  }
}
