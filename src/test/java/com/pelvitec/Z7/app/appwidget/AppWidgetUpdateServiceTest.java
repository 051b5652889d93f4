package com.pelvitec.Z7.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.Z7ContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home-screen widget shows the newest email and the unread count of the email accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetUpdateServiceTest {

  @Test
  public void widgetShowsNewestEmailAndUnreadCount() {
    Robolectric.setupContentProvider(Z7ContentProvider.class, "com.pelvitec.provider.email");
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    ContentValues account = new ContentValues();
    account.put("account_id", 7);
    account.put("name", "home");
    account.put("scope", 1);
    account.put("status", 1);
    resolver.insert(AccountContract.accountsUri, account);
    resolver.insert(EmailsContract.EMAILS_URI, email("Ann", "lunch", 1, 2000L));
    resolver.insert(EmailsContract.EMAILS_URI, email("Bob", "old news", 0, 1000L));

    AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    int id = shadowOf(manager).createWidget(EmailWidgetProvider.class, R.layout.email_widget);
    Robolectric.buildService(AppWidgetUpdateService.class).create().startCommand(0, 1);

    View widget = shadowOf(manager).getViewFor(id);
    assertEquals("Ann", ((TextView) widget.findViewById(R.id.widget_sender)).getText().toString());
    assertEquals("lunch", ((TextView) widget.findViewById(R.id.widget_subject)).getText().toString());
    assertEquals("1", ((TextView) widget.findViewById(R.id.widget_count)).getText().toString());
  }

  private static ContentValues email(String from, String subject, int unread, long time) {
    ContentValues v = new ContentValues();
    v.put("account_id", 7);
    v.put("folder_id", 1);
    v.put("_from", from);
    v.put("subject", subject);
    v.put("is_unread", unread);
    v.put("delivery_time", time);
    return v;
  }
}
