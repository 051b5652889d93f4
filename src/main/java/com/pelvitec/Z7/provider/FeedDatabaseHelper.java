/*
 * Creates the SQLite file z7feed.db with three tables: feed channels, the items belonging to each
 * channel, and a feedsearch table of title and link pairs. SQLiteOpenHelper calls onCreate only
 * when the database does not exist yet. The schema is at version 1.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FeedDatabaseHelper extends SQLiteOpenHelper {
   /**
    * Stored in the database file; raising it makes SQLiteOpenHelper call onUpgrade on databases
    * created earlier.
    */
   private static final int DATABASE_VERSION = 1;

   public FeedDatabaseHelper(Context context) {
      // A null cursor factory makes queries return the default cursor type.
      super(context, "z7feed.db", (SQLiteDatabase.CursorFactory) null, DATABASE_VERSION);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {

      // Dates such as pubDate and created are INTEGER columns, and isNew is declared BOOLEAN,
      // which SQLite stores as a number.
      db.execSQL("create table feedchannels ("
         + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
         + "subDate INTEGER, "
         + "title TEXT, "
         + "feedLink TEXT, "
         + "link TEXT, "
         + "description TEXT, "
         + "language TEXT, "
         + "copyright TEXT, "
         + "pubDate INTEGER, "
         + "lastBuildDate INTEGER, "
         + "category TEXT, "
         + "ttl INTEGER, "
         + "image_url TEXT, "
         + "isNew BOOLEAN, "
         + "created INTEGER, "
         + "modified INTEGER);");

      // Each item points to its channel through channel_id. SQLite enforces this FOREIGN KEY only
      // when foreign key support is switched on for the connection.
      db.execSQL("create table feeditems ("
         + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
         + "channel_id INTEGER, "
         + "title TEXT, "
         + "link TEXT, "
         + "description TEXT, "
         + "pubDate INTEGER, "
         + "category TEXT, "
         + "image_url TEXT, "
         + "isUnread BOOLEAN, "
         + "created INTEGER, "
         + "modified INTEGER,"
         + " FOREIGN KEY (channel_id) REFERENCES feedchannels (_id) );");
         
         db.execSQL("create table feedsearch ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "title TEXT, "
            + "link TEXT);");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int from, int to) {

   }
}
