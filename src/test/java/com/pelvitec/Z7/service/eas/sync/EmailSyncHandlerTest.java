package com.pelvitec.Z7.service.eas.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStoreTest;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.sync2.MailMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A mail from the Exchange server becomes the client's mail record and back.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSyncHandlerTest {

  @Test
  public void serverMailSurvivesTheClientRecord() throws Exception {
    ClientMailSyncDataStoreTest.startRunningService();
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
