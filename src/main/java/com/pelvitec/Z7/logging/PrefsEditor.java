package com.pelvitec.Z7.logging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Editor of a Prefs category: changes are kept until commit, which writes them to the dbprefs
 * rows through the provider and then refreshes the owner.
 */
public class PrefsEditor implements SharedPreferences.Editor {
  private final Prefs owner;
  /** key -> ContentValues of type, value and (from putValue) flags; null removes the key */
  private final Map pending = new LinkedHashMap();
  private boolean clear;

  PrefsEditor(Prefs owner) {
    this.owner = owner;
  }

  /**
   * Stores a value already in its text form under a dbprefs type code, with the setting's flags.
   */
  public PrefsEditor putValue(String key, int type, String value, int flags) {
    ContentValues values = new ContentValues();
    values.put("type", Integer.valueOf(type));
    values.put("value", value);
    values.put("flags", Integer.valueOf(flags));
    synchronized (this) {
      pending.put(key, values);
    }
    return this;
  }

  private PrefsEditor put(String key, int type, Object value) {
    if (value == null) {
      return remove(key);
    }
    ContentValues values = new ContentValues();
    values.put("type", Integer.valueOf(type));
    values.put("value", value.toString());
    synchronized (this) {
      pending.put(key, values);
    }
    return this;
  }

  @Override
  public PrefsEditor putString(String key, String value) {
    return put(key, 5, value);
  }

  @Override
  public PrefsEditor putStringSet(String key, Set<String> values) {
    throw new UnsupportedOperationException("dbprefs has no string set type");
  }

  @Override
  public PrefsEditor putInt(String key, int value) {
    return put(key, 1, Integer.valueOf(value));
  }

  @Override
  public PrefsEditor putLong(String key, long value) {
    return put(key, 2, Long.valueOf(value));
  }

  @Override
  public PrefsEditor putFloat(String key, float value) {
    return put(key, 3, Float.valueOf(value));
  }

  @Override
  public PrefsEditor putBoolean(String key, boolean value) {
    return put(key, 4, Boolean.valueOf(value));
  }

  @Override
  public synchronized PrefsEditor remove(String key) {
    pending.put(key, null);
    return this;
  }

  @Override
  public synchronized PrefsEditor clear() {
    clear = true;
    return this;
  }

  @Override
  public boolean commit() {
    ContentResolver resolver = Prefs.resolver();
    boolean stored = true;
    synchronized (this) {
      if (clear) {
        resolver.delete(owner.uri, null, null);
        clear = false;
      }
      for (Iterator i = pending.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        Uri row = Uri.withAppendedPath(owner.uri, (String) e.getKey());
        ContentValues values = (ContentValues) e.getValue();
        if (values == null) {
          resolver.delete(row, null, null);
        } else if (resolver.update(row, values, null, null) == 0) {
          if (!values.containsKey("flags")) {
            values.put("flags", Integer.valueOf(0));
          }
          stored &= resolver.insert(row, values) != null;
        }
      }
      pending.clear();
    }
    owner.onSettingsChanged();
    return stored;
  }

  @Override
  public void apply() {
    commit();
  }
}
