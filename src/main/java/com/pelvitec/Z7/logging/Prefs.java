package com.pelvitec.Z7.logging;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.provider.DbPrefsContract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * SharedPreferences over one category of the email provider's dbprefs table ("Global" or
 * "Account-<id>"), so that the service and UI processes read the same values. Each row holds
 * category, type (1 int, 2 long, 3 float, 4 boolean, 5 string, 6 bytes), key, value and flags.
 */
public class Prefs implements SharedPreferences {
  private static final String TAG = "Prefs";
  private static final Map instances = new HashMap();

  final Uri uri;
  private PreferenceCache cache;
  private Map flags = new HashMap();
  /** Held strongly: callers register listeners that nothing else references. */
  private final List listeners = new CopyOnWriteArrayList();

  private Prefs(String category) {
    this.uri = Uri.withAppendedPath(DbPrefsContract.CONTENT_URI, category);
    Map values = new HashMap();
    flags = read(values);
    cache = new PreferenceCache(values);
    resolver().registerContentObserver(uri, true,
        new SettingsObserver(this, new Handler(Looper.getMainLooper())));
  }

  /** One instance per category, shared by all callers of the process. */
  public static Prefs open(String category) {
    synchronized (instances) {
      Prefs prefs = (Prefs) instances.get(category);
      if (prefs == null) {
        prefs = new Prefs(category);
        instances.put(category, prefs);
      }
      return prefs;
    }
  }

  public static Prefs getDefault() {
    return open("Global");
  }

  public static Prefs getShared() {
    return getDefault();
  }

  public static Prefs getInstance() {
    return getDefault();
  }

  public static Prefs forAccount(int accountId) {
    return open("Account-" + accountId);
  }

  public static Prefs getByIndex(int accountId) {
    return forAccount(accountId);
  }

  public static Prefs getAccountPrefs(int accountId) {
    return forAccount(accountId);
  }

  static ContentResolver resolver() {
    return Z7App.getInstance().getContentResolver();
  }

  /** Fills values with the category's rows and returns their flags by key. */
  private Map read(Map values) {
    Map newFlags = new HashMap();
    Cursor c = resolver().query(uri, new String[] { "type", "key", "value", "flags" },
        null, null, null);
    if (c == null) {
      return newFlags;
    }
    try {
      while (c.moveToNext()) {
        String key = c.getString(1);
        values.put(key, c.getInt(0) == 6 ? c.getBlob(2) : parse(c.getInt(0), c.getString(2)));
        newFlags.put(key, Integer.valueOf(c.getInt(3)));
      }
    } finally {
      c.close();
    }
    return newFlags;
  }

  static Object parse(int type, String value) {
    if (value == null) {
      return null;
    }
    try {
      switch (type) {
      case 1:
        return Integer.valueOf(value);
      case 2:
        return Long.valueOf(value);
      case 3:
        return Float.valueOf(value);
      case 4:
        // rows migrated from SharedPreferences hold 1/0, rows written here hold true/false
        return Boolean.valueOf("1".equals(value) || Boolean.parseBoolean(value));
      default:
        return value;
      }
    } catch (NumberFormatException e) {
      if (Z7Logger.isLoggable(Level.WARNING)) {
        Z7Logger.log(Level.WARNING, TAG, "bad value of type " + type + ": " + value);
      }
      return value;
    }
  }

  /**
   * Re-reads the category and tells the listeners which keys changed. Called by the observer
   * when the provider reports a change, and after each commit.
   */
  public void onSettingsChanged() {
    List changed;
    synchronized (this) {
      Map values = new HashMap();
      flags = read(values);
      changed = cache.refreshCache(values);
    }
    for (Iterator k = changed.iterator(); k.hasNext();) {
      String key = (String) k.next();
      for (Iterator l = listeners.iterator(); l.hasNext();) {
        ((OnSharedPreferenceChangeListener) l.next()).onSharedPreferenceChanged(this, key);
      }
    }
  }

  /** The flags stored with the key (bit 1: forced by the server), 0 when there are none. */
  public int getFlags(String key) {
    Integer f = (Integer) flags.get(key);
    return f == null ? 0 : f.intValue();
  }

  @Override
  public Map<String, ?> getAll() {
    return cache.copyCache();
  }

  @Override
  public String getString(String key, String defValue) {
    String v = (String) cache.getValue(key);
    return v != null ? v : defValue;
  }

  @Override
  public Set<String> getStringSet(String key, Set<String> defValues) {
    Set<String> v = (Set<String>) cache.getValue(key);
    return v != null ? v : defValues;
  }

  @Override
  public int getInt(String key, int defValue) {
    Integer v = (Integer) cache.getValue(key);
    return v != null ? v.intValue() : defValue;
  }

  @Override
  public long getLong(String key, long defValue) {
    Long v = (Long) cache.getValue(key);
    return v != null ? v.longValue() : defValue;
  }

  @Override
  public float getFloat(String key, float defValue) {
    Float v = (Float) cache.getValue(key);
    return v != null ? v.floatValue() : defValue;
  }

  @Override
  public boolean getBoolean(String key, boolean defValue) {
    Boolean v = (Boolean) cache.getValue(key);
    return v != null ? v.booleanValue() : defValue;
  }

  @Override
  public boolean contains(String key) {
    return cache.hasKey(key);
  }

  @Override
  public PrefsEditor edit() {
    return new PrefsEditor(this);
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    listeners.remove(listener);
  }
}
