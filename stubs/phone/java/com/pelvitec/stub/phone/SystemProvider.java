/*
 * STAND-IN: the device's calendar and contacts providers (com.android.*), which Robolectric lacks.
 * Not part of the app. A path's first segment is a table in in-memory SQLite, with columns added
 * as first written or asked for (one never written reads as null); a trailing number is the row's _id.
 */
package com.pelvitec.stub.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class SystemProvider extends ContentProvider
{
  private SQLiteDatabase db;

  @Override
  public boolean onCreate()
  {
    db = SQLiteDatabase.create(null);
    android.accounts.AccountManager.get(getContext()).addOnAccountsUpdatedListener(this::accountsUpdated, null, false);
    return true;
  }

  /** As the platform's providers do: a removed account's calendars and raw contacts go, their events (attendees, reminders) and data rows with them. */
  private void accountsUpdated(android.accounts.Account[] accounts)
  {
    String[] kept = new String[accounts.length];
    for (int i = 0; i < accounts.length; i++)
    {
      kept[i] = accounts[i].type + "/" + accounts[i].name;
    }
    String gone = "account_type || '/' || account_name NOT IN (" + String.join(",", java.util.Collections.nCopies(kept.length, "?")) + ")";
    String[] tables = { "calendars", "raw_contacts", "events", "data", "attendees", "reminders" };
    String[] wheres = { gone, gone, "calendar_id NOT IN (SELECT _id FROM calendars)", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)",
        "event_id NOT IN (SELECT _id FROM events)", "event_id NOT IN (SELECT _id FROM events)" };
    for (int i = 0; i < tables.length; i++)
    {
      try
      {
        db.delete(tables[i], wheres[i], i < 2 ? kept : null);
      }
      catch (SQLException e)
      {
        // not in this provider
      }
    }
  }

  @Override
  public String getType(Uri uri)
  {
    return null;
  }

  private String table(Uri uri)
  {
    String table = uri.getPathSegments().get(0);
    db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
    return table;
  }

  /** A number as the second segment names a row; data/emails names the address rows; other paths (lookups...) nothing. */
  private static String[] named(Uri uri)
  {
    String second = uri.getPathSegments().size() >= 2 ? uri.getPathSegments().get(1) : "";
    return second.matches("\\d+") ? new String[] { "_id=?", second }
        : second.equals("emails") ? new String[] { "mimetype=?", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE } : null;
  }

  private static String where(Uri uri, String selection)
  {
    return named(uri) != null ? DatabaseUtils.concatenateWhere(selection, named(uri)[0]) : selection;
  }

  private static String[] args(Uri uri, String[] args)
  {
    return named(uri) != null ? DatabaseUtils.appendSelectionArgs(args, new String[] { named(uri)[1] }) : args;
  }

  private void columns(String table, Iterable<String> names)
  {
    for (String column : names)
    {
      try
      {
        // an id column is INTEGER, as the platform's are: calendar_id=? with "1" matches
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + (column.endsWith("_id") ? " INTEGER" : ""));
      }
      catch (SQLException e)
      {
        // there already
      }
    }
  }

  /** As the platform's providers notify their authority, which every observer of the provider hears: a notice at each of its tables. */
  private void notifyChange(Uri uri)
  {
    try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null))
    {
      while (tables.moveToNext())
      {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + uri.getAuthority() + "/" + tables.getString(0)), null);
      }
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    String table = table(uri);
    // as on the platform, a row inserted with an account in the URI belongs to that account
    for (String column : new String[] { "account_name", "account_type" })
    {
      if (uri.getQueryParameter(column) != null && !values.containsKey(column))
      {
        values.put(column, uri.getQueryParameter(column));
      }
    }
    columns(table, values.keySet());
    // a row with no values (a new raw contact) still gets its _id
    long id = db.insert(table, "_id", values);
    notifyChange(uri);
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
  {
    try
    {
      // as on the platform, a column of the table never written yet reads as null
      columns(table(uri), projection == null ? java.util.Collections.emptyList() : java.util.Arrays.asList(projection));
      return db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, sortOrder);
    }
    catch (SQLException e)
    {
      return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args)
  {
    String table = table(uri);
    columns(table, values.keySet());
    try
    {
      int n = db.update(table, values, where(uri, selection), args(uri, args));
      notifyChange(uri);
      return n;
    }
    catch (SQLException e)
    {
      return 0;
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] args)
  {
    String where = where(uri, selection);
    args = args(uri, args);
    // as the platform's providers do, a deleted raw contact takes its data rows along, a deleted event its attendees and reminders
    String[][] children = { { "raw_contacts", "data", "raw_contact_id" }, { "events", "attendees", "event_id" }, { "events", "reminders", "event_id" } };
    for (String[] child : children)
    {
      try
      {
        if (table(uri).equals(child[0]))
        {
          db.delete(child[1], child[2] + " IN (SELECT _id FROM " + child[0] + (where == null ? "" : " WHERE " + where) + ")", args);
        }
      }
      catch (SQLException e)
      {
        // no such rows yet
      }
    }
    try
    {
      int n = db.delete(table(uri), where, args);
      notifyChange(uri);
      return n;
    }
    catch (SQLException e)
    {
      return 0;
    }
  }
}
