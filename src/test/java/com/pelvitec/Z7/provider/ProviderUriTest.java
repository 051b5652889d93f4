package com.pelvitec.Z7.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The email, IM and file providers answer the URIs their contracts publish.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderUriTest {
  private Context context;
  private ContentResolver resolver;

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(Z7ContentProvider.class);
    context = RuntimeEnvironment.getApplication();
    resolver = context.getContentResolver();
  }

  private int count(Uri uri, String where, String[] args) {
    Cursor c = resolver.query(uri, null, where, args, null);
    assertNotNull(uri.toString(), c);
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }

  @Test
  public void invitationsAndBareboneContactsHaveTheirTablesAndPaths() {
    ContentValues invitation = new ContentValues();
    invitation.put("username", "bob@example.com");
    invitation.put("nickname", "Bob");
    invitation.put("account", 2);
    Uri row = resolver.insert(InvitationContract.invitationsUri, invitation);
    assertNotNull(row);
    assertEquals(1, count(InvitationContract.invitationsUri, null, null));
    assertEquals(1, count(row, null, null));
    assertEquals("vnd.android.cursor.item/im-invitations", resolver.getType(row));

    ContentValues contact = new ContentValues();
    contact.put("username", "carol@example.com");
    contact.put("account", 2);
    assertNotNull(resolver.insert(ContactContract.contactsBarebones, contact));
    assertEquals(1, count(ContactContract.contactsBarebones, "username=?", new String[] { "carol@example.com" }));
  }

  @Test
  public void mailFromASenderWithoutClosingBracketIsStored() {
    ContentValues mail = new ContentValues();
    mail.put("_from", "Bob <bob@example.com");
    mail.put("subject", "Hello");
    mail.put("folder_id", 1);
    mail.put("account_id", 1);
    assertNotNull(resolver.insert(EmailsContract.EMAILS_URI, mail));
    Cursor c = resolver.query(EmailsContract.EMAILS_URI, new String[] { "_from_email" }, null, null, null);
    try {
      assertTrue(c.moveToFirst());
      assertEquals("bob@example.com", c.getString(0));
    } finally {
      c.close();
    }
  }

  @Test
  public void fileProviderServesAnAppFileUnderItsPath() throws Exception {
    Robolectric.setupContentProvider(FileContentProvider.class);
    File file = new File(context.getFilesDir(), "logs.zip");
    FileOutputStream out = new FileOutputStream(file);
    out.write(new byte[] { 1, 2, 3 });
    out.close();

    Uri uri = Uri.fromFile(file).buildUpon().scheme(ContentResolver.SCHEME_CONTENT)
        .authority("com.pelvitec.provider.file").build();
    InputStream in = resolver.openInputStream(uri);
    try {
      assertEquals(1, in.read());
      assertEquals(2, in.read());
      assertEquals(3, in.read());
      assertEquals(-1, in.read());
    } finally {
      in.close();
    }

    Cursor c = resolver.query(uri, null, null, null, null);
    try {
      assertTrue(c.moveToFirst());
      assertEquals("logs.zip", c.getString(c.getColumnIndex("_display_name")));
      assertEquals(3L, c.getLong(c.getColumnIndex("_size")));
    } finally {
      c.close();
    }
  }
}
