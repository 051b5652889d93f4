package com.pelvitec.Z7.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.pelvitec.Z7.provider.DbPrefsContract;
import com.pelvitec.Z7.provider.Z7ContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Prefs keeps settings per account in the email provider's dbprefs table. Prefs instances live
 * for the process, so each test uses its own account ids.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
  private ContentResolver resolver;

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(Z7ContentProvider.class, "com.pelvitec.provider.email");
    resolver = RuntimeEnvironment.getApplication().getContentResolver();
  }

  /** The stored type and value of the key's rows, as the provider holds them. */
  private String rows(String category, String key) {
    Uri uri = DbPrefsContract.CONTENT_URI.buildUpon().appendPath(category).appendPath(key).build();
    Cursor c = resolver.query(uri, new String[] { "type", "value" }, null, null, null);
    String rows = "";
    while (c.moveToNext()) {
      rows += c.getInt(0) + ":" + c.getString(1) + ";";
    }
    c.close();
    return rows;
  }

  @Test
  public void valueIsStoredPerAccountAndAccountsStayApart() {
    assertTrue(Prefs.forAccount(11).edit().putBoolean("paused", true).putInt("weekend_days", 65).commit());

    assertTrue(Prefs.getAccountPrefs(11).getBoolean("paused", false));
    assertEquals(65, UnsharedCommon.getPrefsByIndex(11).getInt("weekend_days", 0));
    assertFalse(Prefs.forAccount(12).contains("paused"));
    assertFalse(UnsharedCommon.getDefaultPrefs().contains("paused"));

    assertEquals("1:65;", rows("Account-11", "weekend_days"));
    assertEquals("", rows("Account-12", "paused"));

    // a second write replaces the row instead of adding one
    Prefs.forAccount(11).edit().putInt("weekend_days", 3).commit();
    assertEquals("1:3;", rows("Account-11", "weekend_days"));

    Prefs.forAccount(11).edit().remove("paused").commit();
    assertFalse(Prefs.forAccount(11).contains("paused"));
    assertEquals("", rows("Account-11", "paused"));
  }

  @Test
  public void changeFromAnotherProcessReachesListeners() {
    Prefs prefs = Prefs.forAccount(21);
    prefs.edit().putString("pref_truc_time", "1").commit();
    final List changed = new ArrayList();
    prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
      public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        changed.add(key);
      }
    });

    // the service process writes straight to the provider
    ContentValues values = new ContentValues();
    values.put("value", "3");
    resolver.update(Uri.withAppendedPath(DbPrefsContract.CONTENT_URI, "Account-21/pref_truc_time"),
        values, null, null);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("3", prefs.getString("pref_truc_time", null));
    assertEquals("[pref_truc_time]", changed.toString());
    assertEquals("1", Prefs.forAccount(22).getString("pref_truc_time", "1"));
  }

  @Test
  public void settingWrittenWithFlagsKeepsTypeAndFlags() {
    Prefs prefs = Prefs.forAccount(31);
    prefs.edit().putValue("checkbox_weekend_mon", 4, "true", 1).putValue("list_log_level", 5, "4", 0)
        .commit();

    assertTrue(prefs.getBoolean("checkbox_weekend_mon", false));
    assertEquals(1, prefs.getFlags("checkbox_weekend_mon"));
    assertEquals(0, prefs.getFlags("list_log_level"));
    assertEquals(0, prefs.getFlags("absent"));

    // a plain put keeps the flags that the server set
    prefs.edit().putBoolean("checkbox_weekend_mon", false).commit();
    assertFalse(prefs.getBoolean("checkbox_weekend_mon", true));
    assertEquals(1, prefs.getFlags("checkbox_weekend_mon"));

    // a string setting read as an int fails as SharedPreferences does, which IntSetting relies on
    try {
      prefs.getInt("list_log_level", 0);
      throw new AssertionError("no ClassCastException");
    } catch (ClassCastException expected) {
    }
  }
}
