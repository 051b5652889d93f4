package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.email.EmailListActivity;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.FoldersContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailListTest {

  private static void email(long folderId, String subject, String from, long time) {
    ContentValues v = new ContentValues();
    v.put("account_id", 1);
    v.put("folder_id", folderId);
    v.put("subject", subject);
    v.put("_from", from);
    v.put("delivery_time", time);
    v.put("is_unread", 1);
    RuntimeEnvironment.getApplication().getContentResolver().insert(EmailsContract.EMAILS_URI, v);
  }

  @Test
  public void listOpensOnTheInboxAndSearchFiltersIt() throws Exception {
    BoundZ7Service.start();
    ContentValues folder = new ContentValues();
    folder.put("account_id", 1);
    folder.put("special_id", 1);
    folder.put("name", "Inbox");
    Uri inbox = RuntimeEnvironment.getApplication().getContentResolver().insert(FoldersContract.CONTENT_URI, folder);
    long inboxId = ContentUris.parseId(inbox);
    email(inboxId, "Alpha report", "ann@example.com", 2000);
    email(inboxId, "Lunch", "bob@example.com", 1000);
    email(inboxId + 1, "Elsewhere", "cy@example.com", 3000);

    EmailListActivity list = Robolectric.buildActivity(EmailListActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), EmailListActivity.class).putExtra("account_id", 1)).setup().get();
    ListView emails = (ListView) list.findViewById(R.id.email_list);
    assertEquals(2, emails.getAdapter().getCount());

    list.search("alpha");
    assertEquals(1, emails.getAdapter().getCount());
  }
}
