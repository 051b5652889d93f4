/*
 * Creates, upgrades and opens the SQLite database behind the provider, which holds mail, folders,
 * accounts, sync state, settings, presence and contact data, preferences and a few auxiliary
 * tables. A fresh install goes through onCreate, which builds every table, index and cleanup
 * trigger in one pass. An existing database goes through onUpgrade, whose switch falls through
 * from the stored version down to the latest step, so each upgrade applies all later steps in
 * order. Old SharedPreferences files are copied into the dbprefs table during upgrade. An unknown
 * old version wipes the listed tables and rebuilds them.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.settings.SettingsHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * <p>
 * Database table management code. Creates the tables and upgrades the
 * database when necessary.
 */
class ProviderDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used to read SharedPreferences and resources, start the service and send broadcasts during
     * create and upgrade, so it must stay valid for the helper's lifetime.
     */
    Context         context;

    /**
     * Constructor.
     * 
     * @param context
     */
    ProviderDatabaseHelper(Context context) {
        // Opens "email.db" at schema version 43. When a stored database has a lower version,
        // onUpgrade runs with that old version. Any old version without a case label falls into
        // the default branch that wipes data, and that includes 43 if this number is raised
        // without adding a case.
        super(context, "email.db", null, 43);
        this.context = context;
    }

    /**
     * Runs only when the database file has no schema yet, and is called again from onUpgrade after
     * a wipe. Besides the tables, it installs two triggers. The account_cleanup trigger removes
     * rows in twelve dependent tables when an account row is deleted. The contact_cleanup trigger
     * removes a contact's messages, avatars and chat row. Both match on account and contact
     * columns rather than foreign keys.
     */
    @Override
    @SuppressWarnings("nls")
    public void onCreate(SQLiteDatabase db) {
        // Emails table
        db.execSQL("CREATE TABLE emails ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id INTEGER,"
                + "folder_id INTEGER,"
                + "bb BLOB,"
                + "mesage_type INTEGER,"
                + "subject TEXT,"
                + "_from TEXT,"
                + "_from_email TEXT,"
                + "_to TEXT,"
                + "cc TEXT,"
                + "bcc TEXT,"
                + "delivery_time TEXT,"
                + "body TEXT,"
                + "has_attachments SHORT DEFAULT 0,"
                + "meet_state INTEGER DEFAULT -1,"
                + "message_content_type TEXT,"
                + "org_action INTEGER,"
                + "show_action INTEGER,"
                + "is_unread BOOLEAN,"
                + "importance INTEGER,"
                + "org_id INTEGER,"
                + "followup_status INTEGER,"
                + "is_receipt_pending BOOLEAN,"
                + "is_omit_receipt BOOLEAN,"
                + "missing_body INTEGER DEFAULT 0,"
                + "reply_to TEXT," 
                + "created INTEGER,"
                + "modified INTEGER,"
                + "html_body TEXT,"
                + "missing_html_body INTEGER DEFAULT 0,"
                + "unk_encoding INTEGER DEFAULT 0,"
                + "pr_userdata_native_email_id TEXT"
                + ");");

        // Secondary indexes on the columns likely used for sorting or filtering mail lists:
        // delivery time, sender and subject.
        db.execSQL("CREATE INDEX emailsDateIndex ON emails (delivery_time);");
        db.execSQL("CREATE INDEX emailsFromIndex ON emails (_from);");
        db.execSQL("CREATE INDEX emailsSubjectIndex ON emails (subject);");

        // Folders table
        db.execSQL("CREATE TABLE folders ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "folder_id INTEGER,"
                + "account_id INTEGER,"
                + "content_id INTEGER,"
                + "special_id INTEGER,"
                + "name TEXT,"
                + "kept_in_sync BOOLEAN,"
                + "created INTEGER,"
                + "modified INTEGER"
                + ");");

        // Accounts table
        db.execSQL("CREATE TABLE accounts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id INTEGER,"
                + "name TEXT DEFAULT '',"
                + "allow_pwd_save BOOLEAN,"
                + "user_name TEXT,"
                + "password TEXT,"
                + "endpoint TEXT,"
                + "email TEXT,"
                + "enterprise TEXT,"
                + "status INTEGER,"
                + "status2 INTEGER DEFAULT 1,"
                + "name_id TEXT,"
                + "provision_name TEXT,"
                + "scope INTEGER,"
                + "url TEXT,"
                + "last_sync INTEGER,"
                + "isp_server_id INTEGER,"
                + "mode INTEGER,"
                + "do_certs BOOLEAN,"
                + "is_expired BOOLEAN,"
                + "is_exclusive BOOLEAN,"
                + "created INTEGER,"
                + "modified INTEGER,"
                + "service_states BLOB,"
                + "needs_pwd_save BOOLEAN DEFAULT 0,"
                + "im_mode INTEGER,"
                + "im_status TEXT"
                + ");");

        // Search Table
        createSearchTable(db);

        // Attachments table
        db.execSQL("CREATE TABLE attachments ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "file_name TEXT,"
                + "display_name TEXT,"
                + "mime_type TEXT,"
                + "offset TEXT,"
                + "uri TEXT,"
                + "email_id INTEGER,"
                + "size INTEGER,"
                + "est_size INTEGER,"
                + "bb BLOB,"
                + "pos INTEGER,"
                + "status INTEGER NOT NULL DEFAULT 0,"
                + "created INTEGER,"
                + "modified INTEGER,"
                + "content_id TEXT,"
                + "can_download BOOLEAN DEFAULT 1,"
                + "remote_location TEXT"
                + ");");

        // Sync Table
        db.execSQL("CREATE TABLE sync ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "content_id SHORT,"
                + "account_id INTEGER,"
                + "change_key BLOB,"
                + "date_type SHORT,"
                + "folder_id INTEGER,"
                + "local_id INTEGER,"
                + "extra_folder_id INTEGER,"
                + "sync_id INTEGER,"
                + "local_count INTEGER,"
                + "remote_count INTEGER,"
                + "state_flags INTEGER,"
                + "created INTEGER,"
                + "modified INTEGER"
                + ");");

        // Service info Table
        db.execSQL("CREATE TABLE service_info ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id INTEGER,"
                + "content_id INTEGER,"
                + "datastore_count INTEGER,"
                + "created INTEGER,"
                + "modified INTEGER,"
                + "UNIQUE(account_id,content_id)"
                + ");");

        // Settings Table
        db.execSQL("CREATE TABLE settings ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id INTEGER,"
                + "content_id INTEGER,"
                + "context_id INTEGER,"
                + "property INTEGER,"
                + "type INTEGER,"
                + "value BLOB,"
                + "value2 BLOB,"
                + "desc TEXT, "
                + "created INTEGER,"
                + "modified INTEGER"
                + ");");

        // Pending Table
        db.execSQL("CREATE TABLE pending ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id INTEGER,"
                + "type INTEGER,"
                + "folder_id BLOB,"
                + "si_id BLOB,"
                + "si_item BLOB,"
                + "si_ck BLOB,"
                + "created INTEGER,"
                + "modified INTEGER"
                + ");");
        
        // Notifications table
        db.execSQL("CREATE TABLE notification ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id INTEGER,"
                + "date INTEGER,"
                + "title TEXT,"
                + "desc TEXT,"
                + "type INTEGER,"
                + "m_id INTEGER,"
                + "created INTEGER,"
                + "modified INTEGER"
                + ");");

        // Field mapping table
        db.execSQL("CREATE TABLE fieldmap ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_id INTEGER,"
                + "contact_id INTEGER," // Id of contact content service
                + "mappings BLOB,"
                + "created INTEGER,"
                + "modified INTEGER"
                + ");");

        // Presence Tables
        db.execSQL("CREATE TABLE messages ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "packet_id TEXT,"
                + "contact TEXT,"
                + "account INTEGER,"
                + "body TEXT,"
                + "date INTEGER,"
                + "type INTEGER,"
                + "err_code INTEGER NOT NULL DEFAULT 0,"
                + "err_msg TEXT" + ");");

        // Chats Table
        db.execSQL("CREATE TABLE chats ("
                + "_id INTEGER PRIMARY KEY,"
                + "contact_id INTEGER UNIQUE,"
                + "jid_resource TEXT,"
                + "groupchat INTEGER,"
                + "last_unread_message TEXT,"
                + "last_message_date INTEGER DEFAULT NULL,"
                + "unsent_composed_message TEXT,"
                + "shortcut INTEGER,"
                + "unread INTEGER"
                + ");");
        
        // Creates contacts, contactList, blockedList, invitations, avatars and presence. The
        // account_cleanup and contact_cleanup triggers below delete from these tables.
        createPresenceTables(db);

        createThirdPartyAppsTable(db);

        // Passing false only creates an empty dbprefs table and skips copying any
        // SharedPreferences into it.
        recreateDbPrefs(db, false);

        // db resources handling table
        createResourcesTable(db);
        
        // Create trigger to cleanup records when an account is deleted.
        db.execSQL("CREATE TRIGGER account_cleanup "
                + "DELETE ON accounts "
                + "BEGIN "
                + "DELETE FROM emails " 
                + "WHERE account_id = old.account_id;"
                + "DELETE FROM sync "
                + "WHERE account_id = old.account_id;"
                + "DELETE FROM folders "
                + "WHERE account_id = old.account_id;"
                + "DELETE FROM settings "
                + "WHERE account_id = old.account_id;"
                + "DELETE FROM pending "
                + "WHERE account_id = old.account_id;"
                + "DELETE FROM service_info "
                + "WHERE account_id = old.account_id;"
                + "DELETE FROM contacts "
                + "WHERE account = old.account_id;"
                + "DELETE FROM contactList "
                + "WHERE account = old.account_id;"
                + "DELETE FROM avatars "
                + "WHERE account_id = old.account_id;"
                + "DELETE FROM fieldmap "
                + "WHERE account_id = old.account_id;"
                + "DELETE FROM messages "
                + "WHERE account = old.account_id;"
                + "DELETE FROM presence "
                + "WHERE account_id = old.account_id;"
                + "END;");
        
        // Create trigger to cleanup records when a contact is deleted.
        db.execSQL("CREATE TRIGGER contact_cleanup "
                + "DELETE ON contacts "
                + "BEGIN "
                + "DELETE FROM messages "
                + "WHERE contact = old.username "
                + "AND account = old.account;"
                + "DELETE FROM avatars "
                + "WHERE contact = old.username "
                + "AND account_id = old.account;"
                + "DELETE FROM chats "
                + "WHERE contact_id = old._id;"

                + "END;");
        
     // create trigger for emails and folders
        
        createEmailTrigger(db);
        // The email trigger just above and this folder trigger are also rebuilt during upgrade,
        // which is why each helper drops its trigger before creating it.
        createFolderTrigger(db);
        // Creates the timescape table only when the build resource enables it, so a fresh database
        // may not have that table.
        createTimescape(db);
        // The easkeymap table comes last and is also the final step of onUpgrade, so new and
        // upgraded databases end with the same set of tables.
        createEasKeyMapTable(db);
    }
    
    /**
     * Columns are declared as STRING, which SQLite accepts as a type name with numeric affinity
     * rather than TEXT affinity. Called from onCreate and from the upgrade step for versions up to
     * 36.
     */
    private void createResourcesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resources ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "resource_uid STRING, "
                + "resource_base_id STRING, "
                + "provisioning_id STRING, "
                + "locale STRING, "
                + "content_type STRING, "
                + "timestamp INTEGER, _data STRING"
                + ");");
    }
    
    /**
     * Sets status2 to 1 on every existing account, matching the DEFAULT 1 that new account rows
     * get from the table definition.
     */
    private void updateAccountStatus(SQLiteDatabase db) {
        db.execSQL("UPDATE accounts SET status2=1;");
    }

    /**
     * On deleting a folder row, the trigger removes three things. It removes the sync rows for
     * that folder that have date_type 1. It removes the emails stored in it, but only when the
     * deleted folder's content_id is 256. It removes folder rows whose folder_id points at the
     * deleted row's _id with the same content_id and account.
     */
    private void createFolderTrigger(SQLiteDatabase db) {
        // Dropping first lets this method run on a database that already has the trigger, as
        // happens in the upgrade path from versions 29 and 30.
        db.execSQL("DROP TRIGGER IF EXISTS folders_cleanup_delete");
        db.execSQL("CREATE TRIGGER folders_cleanup_delete "
                + "DELETE ON folders "
                + "BEGIN "
                + "DELETE FROM sync "
                + "WHERE local_id = old._id "
                + "AND date_type = 1 "
                + "AND account_id = old.account_id;"
                + "DELETE FROM emails "
                + "WHERE folder_id = old._id "
                + " AND old.content_id = 256 "
                + "AND account_id = old.account_id;"
                + "DELETE FROM folders "
                + "WHERE folder_id = old._id "
                + "AND content_id = old.content_id "
                + "AND account_id = old.account_id;" + "END;");
    }

    /**
     * On deleting an email, the trigger removes its attachments and the sync rows that have
     * content_id 256, date_type 101 and the same account pointing at that email.
     */
    private void createEmailTrigger(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS emails_cleanup_delete");
        db.execSQL("CREATE TRIGGER emails_cleanup_delete "
                + "DELETE ON emails "
                + "BEGIN "
                + "DELETE FROM sync "
                + "WHERE local_id = old._id "
                + "AND content_id = 256 "
                + "AND account_id = old.account_id "
                + "AND date_type = 101 ;"
                + "DELETE FROM attachments "
                + "WHERE email_id = old._id;" + "END;");
    }

    /**
     * Runs on every open, after creation or upgrade. Search rows therefore never outlive a
     * writable open of the database.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only handle cannot run DELETE, so clearing the table is skipped in that case.
        if(!db.isReadOnly()) {
            Log.i("Z7ContentProvider", "DELETE TABLE search");
            db.execSQL("DELETE FROM search");
        }
    }

    /**
     * Each case has no break, so execution runs from the matching old version through every later
     * step down to case 42. For example, oldVersion 36 creates resources and sets status2, then
     * adds pr_userdata_native_email_id. It goes on to copy Global prefs to each account, add
     * remote_location and create easkeymap.
     */
    @Override
    @SuppressWarnings("nls")
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        Log.i("Z7ContentProvider", "DB VERSION UPGRADE TO " +
                newVersion + " FROM " + oldVersion);
        
        // -1 means no service start. Only an upgrade that passes through case 33 sets it to 0.
        int autoStartServiceFlag = -1;
        
        // If upgrading, run the appropriate upgrade scripts.
        switch (oldVersion) {
        // Versions 18 and 19 share the first step. Any lower version has no case and goes to the
        // default wipe.
        case 18:
        case 19:
            // Add unread count to chats/contacts
            db.execSQL("ALTER TABLE chats ADD COLUMN unread INTEGER;");
            db.execSQL("ALTER TABLE contacts ADD COLUMN unread INTEGER;");
        case 20:
            db.execSQL("ALTER TABLE accounts ADD COLUMN provision_name TEXT;");
        case 21: // Fall through deliberate.
        // presence is dropped so it is rebuilt with the current columns. The other
        // presence-related tables use IF NOT EXISTS and keep their data.
        case 22:
            // Drop and rebuild the Presence Tables
            db.execSQL("DROP TABLE IF EXISTS presence;");
            ProviderDatabaseHelper.this.createPresenceTables(db);
        case 23: // Fall through deliberate.
        // createSearchTable drops and recreates search, so the table gets the NOCASE collation on
        // name. Its rows are transient anyway because onOpen clears them.
        case 24:
            // Recreate Search table to support sqlite collation
            createSearchTable(db);
        case 25:
        case 26:
            db.execSQL("ALTER TABLE attachments ADD COLUMN can_download BOOLEAN DEFAULT 1;");
        case 27:
        case 28:
            db.execSQL("ALTER TABLE emails ADD COLUMN _from_email TEXT;");
        case 29:
        case 30:
            createEmailTrigger(db);
            createFolderTrigger(db);
        case 31:
            db.execSQL("ALTER TABLE attachments ADD COLUMN display_name TEXT;");
        // Builds the timescape table when enabled, then fills it from the existing emails.
        case 32:
            this.createTimescape(db);
            this.populateTimescape(db);
        // Reached from version 33 or any older version via fall-through. The service is then
        // started with handle_upgrade 0 after the switch finishes.
        case 33:
            // The service is told to handle the upgrade for versions up to 33.
            autoStartServiceFlag = 0;
        case 34:
            // Passing true rebuilds dbprefs and copies the Global, UIPrefs and per-account
            // SharedPreferences files into it.
            recreateDbPrefs(db, true);
        case 35:
            // Starting at version 34, the rebuilt dbprefs already has flags. A version-35 database
            // keeps its existing dbprefs, so the column is only added when the check shows it is
            // missing.
            if(columnIndexOf(db, "dbprefs", "flags") < 0) {
                db.execSQL("ALTER TABLE dbprefs ADD COLUMN flags INTEGER;");
            }
            // Runs after the flags column exists, because it writes into that column.
            migrateFlags(db);
        case 36:
            createResourcesTable(db);
        case 37:
            updateAccountStatus(db);
        case 38:
        case 39:
            db.execSQL("ALTER TABLE emails ADD COLUMN pr_userdata_native_email_id TEXT;");
        case 40:
            // Needs dbprefs populated and accounts present. It copies Global prefs that an account
            // lacks into that account's category.
            migrateGeneralPrefs(db);
        case 41:
            db.execSQL("ALTER TABLE attachments ADD COLUMN remote_location TEXT;");
            
        //Intentional fall through.
        case 42:
            // easkeymap is created without IF NOT EXISTS, so this step relies on a version-42 or
            // older database not yet having the table.
            createEasKeyMapTable(db);
            
        
        
            // Code that doesn't know how to handle old db versions get lumped here for a nice wipe
            break;
        // Reached for versions below 18 and for any version without a case label. All user data in
        // the dropped tables is lost.
        default:
            Log.w("Z7ContentProvider", "Couldn't upgrade db from "
                    + oldVersion + ". Destroying old data.");

            dropAllTables(db);
            onCreate(db);
        }
        
        // Runs after the whole switch, so the service sees the database in its final upgraded
        // state.
        if(autoStartServiceFlag != -1) {
            this.startAutoStartService(autoStartServiceFlag);
        }
    }
    
    /**
     * Maps server keys to local keys per account, with an optional guid. The table is created
     * without IF NOT EXISTS, so a second call on the same database throws.
     */
    private void createEasKeyMapTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE easkeymap("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_id INTEGER, "
                + "server_key TEXT, "
                + "local_key INTEGER, "
                + "guid TEXT DEFAULT NULL"
                + ");");
    }

    /**
     * Returns the column's position in the table, or -1 when the table has no such column.
     */
    private int columnIndexOf(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;
        int result = -1;
        
        try {
            // A query limited to one row is enough to get the column names,
            // allowing us to find the index if the column exists.
            cursor = db.query(table, null, null, null, null, null, null, "1");

            // Column names come from the query's result schema, so the lookup works even when the
            // table has no rows.
            result = cursor.getColumnIndex(column);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * For each account, this copies each Global dbprefs row whose key is missing from that
     * account's category and is known to SettingsHelper. Each copy goes into the category
     * "Account-<id>". For example, if Global holds keys A and B, account 7 holds only A, and B has
     * a definition, then one row (Account-7, B) is inserted.
     */
    private void migrateGeneralPrefs(SQLiteDatabase db) {
        
        Cursor cursor = null;
        
        try {
            // Read once before the account loop and reused for every account.
            Map<String, ContentValues> globalValues = readPrefs(db, "Global"); //$NON-NLS-1$

            try {
                cursor = db.query("accounts", new String[] { "account_id" }, null, null, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$
                // An empty accounts table skips the loop, so no rows are written.
                if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        int accId = cursor.getInt(cursor.getColumnIndex("account_id"));   //$NON-NLS-1$

                        Map<String, ContentValues> accountValues = readPrefs(db, "Account-" + accId); //$NON-NLS-1$

                        // Only keys with a setting definition are copied. Global keys unknown to
                        // SettingsHelper stay Global-only.
                        for(Map.Entry<String, ContentValues> entry : globalValues.entrySet()) {
                            // look for that key in account settings
                            if(!accountValues.containsKey(entry.getKey()) && hasSettingDefinition(entry.getKey())) {
                                // insert into account settings
                                db.beginTransaction();
                                try {
                                    // The ContentValues held in the Global map is reused. Its
                                    // category and key are overwritten just before each insert, so
                                    // each inserted row carries the current account's category.
                                    ContentValues values = globalValues.get(entry.getKey());
                                    values.put("category", "Account-" + accId); //$NON-NLS-1$ //$NON-NLS-2$
                                    values.put("key", entry.getKey()); //$NON-NLS-1$
                                    // The "key" column is passed as the null-column hack, which
                                    // the insert only uses if the values are empty.
                                    db.insert("dbprefs", "key", values); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    db.setTransactionSuccessful();
                                } catch(Exception e) {
                                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                                        Z7Logger.log(Level.SEVERE, "Z7ContentProvider",
                                            "Error when insert data into dbprefs"); //$NON-NLS-1$
                                    }
                                } finally {
                                    db.endTransaction();
                                }
                            }
                        }

                        cursor.moveToNext();
                    }
                }
            } catch(Exception fatal) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ContentProvider", "Error when migrate general prefs to 'per account' db settings", fatal); //$NON-NLS-1$
                }
            }                
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

    }
    
    /**
     * True when SettingsHelper has a definition for the key. Rows without one are not copied into
     * per-account settings.
     */
    private boolean hasSettingDefinition(String key) {
        return SettingsHelper.getSettingByKey(key) != null;
    }

    /**
     * Builds a map from key to the row's type, value and flags for one category. An empty or
     * missing category gives an empty map. On an error while reading, the rows read so far are
     * returned. If a key appears twice, the later row replaces the earlier one.
     */
    private Map<String, ContentValues> readPrefs(SQLiteDatabase db, String category) {
        Map<String, ContentValues> values = new HashMap<String, ContentValues>();
        
        Cursor cursor = null;
        try {
            cursor = db.query("dbprefs", new String[] { "type", "key", "value", "flags" }, "category=?", new String[] { category }, null, null, null);
            if(cursor != null) {
                try {
                    if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                        while(!cursor.isAfterLast()) {
                            ContentValues entry = new ContentValues();
                            
                            entry.put("type", cursor.getInt(cursor.getColumnIndex("type"))); //$NON-NLS-1$ //$NON-NLS-2$
                            // The value is always read back as a string, whatever its type code,
                            // and is stored that way when copied.
                            entry.put("value", cursor.getString(cursor.getColumnIndex("value"))); //$NON-NLS-1$ //$NON-NLS-2$
                            entry.put("flags", cursor.getInt(cursor.getColumnIndex("flags"))); //$NON-NLS-1$ //$NON-NLS-2$
    
                            values.put(cursor.getString(cursor.getColumnIndex("key")), entry); //$NON-NLS-1$
                            
                            cursor.moveToNext();
                        }
                    }
                } catch(Exception fatal) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, "Z7ContentProvider", "Error when get old prefs with category: " + category, fatal); //$NON-NLS-1$
                    }
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return values;
    }

    /**
     * Converts separate "<name>_SETTING_FLAG" rows into the flags column of the matching pref,
     * then deletes the flag row. For example, a row (Account-2, "foo_SETTING_FLAG", value 3) sets
     * flags=3 on row (Account-2, "foo").
     */
    private void migrateFlags(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            // Matches keys ending in _SETTING_FLAG. In SQL LIKE, "%%" behaves the same as a single
            // "%".
            cursor = db.query("dbprefs", new String[] { "_id", "key", "value", "category" }, "key LIKE \"%%_SETTING_FLAG\"", null, null, null, null);

            // Updates and deletes share one transaction. An exception before
            // setTransactionSuccessful rolls all of them back.
            db.beginTransaction();

            try {
                if((cursor != null) && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        ContentValues entry = new ContentValues();

                        // Column 2 is the value column of the flag row, and its number becomes the
                        // target pref's flags.
                        entry.put("flags", cursor.getInt(2)); //$NON-NLS-1$

                        // Keeps the text before the suffix. For example,
                        // "weekend_days_SETTING_FLAG" gives "weekend_days".
                        String keyName = cursor.getString(1).subSequence(0, cursor.getString(1).indexOf("_SETTING_FLAG")).toString(); //$NON-NLS-1$

                        String query = "category=?"; //$NON-NLS-1$
                        String[] queryArgs;

                        // Special case
                        if(keyName.equals("weekend_days")) {
                            // weekend_days has no single pref row. Its flag is applied to every
                            // key in the same category that starts with checkbox_weekend_.
                            query += " AND key LIKE \"checkbox_weekend_%%\""; //$NON-NLS-1$
                            queryArgs = new String[] { cursor.getString(3) };
                        } else {
                            query += " AND key=?"; //$NON-NLS-1$
                            queryArgs = new String[] { cursor.getString(3), keyName };
                        }

                        db.update("dbprefs", entry, query, queryArgs); //$NON-NLS-1$

                        // Once the pref has had its extra field added, delete the flag.
                        db.delete("dbprefs", "_id=" + cursor.getInt(0), null); //$NON-NLS-1$ //$NON-NLS-2$

                        cursor.moveToNext();
                    }
                }
                // Marked successful only after every flag row is handled. The catch below skips
                // this line, so the work is rolled back.
                db.setTransactionSuccessful();
            } catch(Exception ex) {
                Log.w("Z7ContentProvider", "Error when migrating flags", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Outside the inner try, so the transaction is ended after both success and a caught
            // exception.
            db.endTransaction();
        }catch(Exception ex) {
            // Even if there's an exception, we don't care to continue.

        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Starts Z7Service with the auto-start action, and passes the action again as a string extra.
     * The flag is passed as handle_upgrade so the service knows it must finish an upgrade.
     */
    private void startAutoStartService(int flag) {
        Intent serviceStarter = new Intent(
                "com.pelvitec.action.SERVICE_AUTO_START", null, this.context,
                Z7Service.class);

        // extra intent
        serviceStarter.putExtra("android.intent.extra.INTENT",
                "com.pelvitec.action.SERVICE_AUTO_START");
        serviceStarter.putExtra("handle_upgrade", flag);

        // Called from inside onUpgrade, so the service starts while the helper may still be
        // holding the database.
        this.context.startService(serviceStarter);
    }

    /**
     * Always starts from an empty dbprefs, so any rows already in it are lost. With true, it then
     * fills the table from SharedPreferences.
     */
    private void recreateDbPrefs(SQLiteDatabase db, boolean blobPrefsExistInDb) {
        db.execSQL("DROP TABLE IF EXISTS dbprefs"); //$NON-NLS-1$
        db.execSQL("CREATE TABLE dbprefs(_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, type INTEGER, key TEXT, value TEXT, flags INTEGER);"); //$NON-NLS-1$

        if(blobPrefsExistInDb) {
            // migrate old db prefs shared prefs to new db prefs
            migrateSharedPreferences("Global", "Global", db); //$NON-NLS-1$ //$NON-NLS-2$
            migrateSharedPreferences("UIPrefs", "Global", db); //$NON-NLS-1$ //$NON-NLS-2$

            Cursor cursor = null;
            
            try {
                cursor = db.query("accounts", new String[] { "account_id" }, null, null, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$
                
                if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        // The file name uses a dot and the category uses a dash. For example,
                        // account_id 5 reads file "Account.5" and writes category "Account-5".
                        migrateSharedPreferences("Account." + cursor.getInt(0), "Account-" + cursor.getInt(0), db); //$NON-NLS-1$ //$NON-NLS-2$

                        cursor.moveToNext();
                    }
                }
            }catch(Exception e) {
                
            }finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Copies one SharedPreferences file into dbprefs under the given category, then empties the
     * file. It does nothing to the database when the file has no entries.
     */
    private void migrateSharedPreferences(String prefsName, String category, SQLiteDatabase db) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = this.context.getSharedPreferences(prefsName, 0);
        Map<String,?> data = prefs.getAll();

        Iterator<String> it = data.keySet().iterator();

        db.beginTransaction(); // Start transaction for improved insert performance.
        
        try {
            while(it.hasNext()) {
                String key = it.next();

                ContentValues values = new ContentValues();

                values.put("category", category); //$NON-NLS-1$
                values.put("key", key); //$NON-NLS-1$

                // Sets the type code and value from the runtime type of the stored object.
                putPrefValue(data.get(key), values);

                db.insert("dbprefs", "key", values); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The file is cleared only after all inserts succeed. On an exception, the transaction
            // rolls back and the file keeps its entries.
            db.setTransactionSuccessful();

            // Clear the shared preferences that are migrated
            prefs.edit().clear().commit();
        }catch(Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ContentProvider", "Error Migrating Preferences - " + prefsName, ex); //$NON-NLS-1$
            }
        }
        // Called after the catch as well, so the transaction is always closed.
        db.endTransaction();
    }
    
    /**
     * The type codes are Integer 1, Long 2, Float 3, Boolean 4, String 5 and byte[] 6. Any other
     * type only logs, which leaves type and value unset. The row is then inserted with just
     * category and key.
     */
    private void putPrefValue(Object obj, ContentValues values) {
        if(obj instanceof Integer) {
            values.put("type", 1); //$NON-NLS-1$
            values.put("value", (Integer) obj); //$NON-NLS-1$
        }else if(obj instanceof Long) {
            values.put("type", 2); //$NON-NLS-1$
            values.put("value", (Long) obj); //$NON-NLS-1$
        }else if(obj instanceof Float) {
            values.put("type", 3); //$NON-NLS-1$
            values.put("value", (Float) obj); //$NON-NLS-1$
        }else if(obj instanceof Boolean) {
            values.put("type", 4); //$NON-NLS-1$
            values.put("value", (Boolean) obj); //$NON-NLS-1$
        }else if(obj instanceof String) {
            values.put("type", 5); //$NON-NLS-1$
            values.put("value", (String) obj); //$NON-NLS-1$
        }else if(obj instanceof byte[]) {
            values.put("type", 6); //$NON-NLS-1$
            values.put("value", (byte[]) obj); //$NON-NLS-1$
        }else {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ContentProvider", "Unexpected object type encountered when migrating shared preferences: " + obj.getClass()); //$NON-NLS-1$
            }
        }        
    }

    /**
     * IF NOT EXISTS on the table, index and trigger lets this run both in onCreate and in the
     * version-32 upgrade step without failing when the objects exist.
     */
    private void createTimescape(SQLiteDatabase db) {
        // Check whether the Timescape plugin is included
        boolean delayedImportFlag = this.context.getResources().getInteger(R.integer.client_android_include_sony_ericsson_timescape_plugin) == 1;

        // The feature is on only when the resource integer equals 1. Otherwise no timescape
        // objects are created.
        if(delayedImportFlag) {
            db.execSQL("CREATE TABLE IF NOT EXISTS timescape "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "email_id INTEGER," + "pseudo_import_time INTEGER,"
                    + "from_email TEXT," + "from_name TEXT " + ");");

            // Indexes pseudo_import_time, the column a reader would order or filter on.
            db.execSQL("CREATE INDEX IF NOT EXISTS timescapePsuedoImportTimeIndex ON timescape ("
                    + "pseudo_import_time" + ");");

            // Create trigger to cleanup records when an email is deleted.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS timescape_email_delete "
                    + "DELETE ON emails " + "BEGIN " + "DELETE FROM timescape "
                    + "WHERE email_id = old._id;" + "END;");
        }
    }

    /**
     * This writes one timescape row per stored email, with its from_name and from_email. Errors
     * are logged and swallowed, so the upgrade keeps going.
     */
    private void populateTimescape(SQLiteDatabase db) {
        // Reads every row of emails with no selection, so the whole table is scanned in a single
        // pass.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;
        try {
            
            // Rewrite the sender fields of every stored email so Timescape can pick them up
            String columns[] = new String[] { "_id", "_from" };
            
            queryBuilder.setTables("emails");
            
            cursor = queryBuilder.query(db, columns, null, null, null, null, null);
            // On an empty table the cursor already reports isAfterLast, so nothing is inserted but
            // the broadcast below is still sent.
            cursor.moveToFirst();
            
            // Re-insert all the From fields in order to populate the name and address
            while (cursor.isAfterLast() == false) {

                String from = cursor.getString(1);
                
                ContentValues values = new ContentValues();
                
                // The two array slots are stored as the sender's name and email address.
                String[] fromArr = Z7ContentProvider.splitEmailAddress(from);
                
                values.put("from_name", fromArr[0]);
                values.put("from_email", fromArr[1]);
                values.put("email_id", cursor.getInt(0));
                
                db.insert("timescape", null, values);
                
                cursor.moveToNext();
            }
            
            // send broadcast event to tell listeners that the emails were updated,
            // using the same permission as the Event Provider
            Intent postIntent = new Intent("com.pelvitec.Z7.EMAIL_UPDATED");

            // Sent with a receiver permission, so only receivers holding ACCESS_EVENTS get the
            // update.
            this.context.sendBroadcast(postIntent, "com.pelvitec.Z7.permission.ACCESS_EVENTS");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Z7ContentProvider",
                    "Error populating Timescape database from old Emails table: ", e); //$NON-NLS-1$
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The name column uses COLLATE NOCASE, so equality and ordering on name ignore letter case.
     */
    private void createSearchTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS search");
        db.execSQL("CREATE TABLE search (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "source TEXT," + "source_id INTEGER," + "blob BLOB,"
                + "name TEXT COLLATE NOCASE," + "phone TEXT,"
                + "email TEXT," + "created INTEGER," + "modified INTEGER" + ");");
    }
    
    /**
     * Builds the contact tables first, then avatars and presence. UNIQUE(account_id, contact)
     * allows at most one avatar and one presence row per contact per account.
     */
    private void createPresenceTables(SQLiteDatabase db) {
        createContactTables(db);
        
        // Avatar table
        db.execSQL("CREATE TABLE IF NOT EXISTS avatars ("
                + "_id INTEGER PRIMARY KEY,"
                + "contact TEXT,"
                + "account_id INTEGER,"
                + "hash TEXT,"
                + "data BLOB,"
                + "UNIQUE (account_id, contact)"
                + ");");

        // Presence table
        db.execSQL("CREATE TABLE IF NOT EXISTS presence ("
                + "_id INTEGER PRIMARY KEY,"
                + "jid_resource TEXT,"
                + "client_type INTEGER,"
                + "priority INTEGER,"
                + "mode INTEGER,"
                + "status TEXT, "
                + "resource_map BLOB, "
                + "contact TEXT, "
                + "account_id INTEGER, "
                + "prefromSubscriptionStatus INTEGER, "
                + "UNIQUE (account_id, contact)"
                + ");");
    }
    
    /**
     * Every table uses IF NOT EXISTS, so calling this again during upgrade keeps existing contacts
     * and lists.
     */
    private void createContactTables(SQLiteDatabase db) {
        // One builder is reused for three statements. It is emptied with delete(0, length) before
        // each new statement.
        StringBuilder sb = new StringBuilder();

        // Create contact table for each account
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("contacts");
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY,");
        sb.append("username TEXT,");
        sb.append("nickname TEXT,");
        sb.append("account INTEGER,");
        sb.append("contactList INTEGER,");
        sb.append("fromSubscriptionStatus INTEGER,");
        sb.append("toSubscriptionStatus INTEGER,");
        sb.append("rejected INTEGER,"); // presence permission field
        sb.append("unread INTEGER"); // Unread pres msgs received from here.
        sb.append(");");
        db.execSQL(sb.toString());

        // Contact list table
        sb.delete(0, sb.length());
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("contactList");
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY,");
        sb.append("name TEXT,");
        sb.append("account INTEGER");
        sb.append(");");
        db.execSQL(sb.toString());

        // Blocked list table
        sb.delete(0, sb.length());
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("blockedList");
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY,");
        sb.append("username TEXT,");
        sb.append("nickname TEXT,");
        sb.append("account INTEGER");
        sb.append(");");
        db.execSQL(sb.toString());

        // Invitations table: subscription requests waiting for an answer
        db.execSQL("CREATE TABLE IF NOT EXISTS invitations (_id INTEGER PRIMARY KEY, username TEXT, nickname TEXT, account INTEGER);");
    }

    /**
     * UNIQUE(package_name, service_category) limits each app to one registration per service
     * category.
     */
    private void createThirdPartyAppsTable(SQLiteDatabase db) {
        //the third party apps
        db.execSQL("CREATE TABLE thirdpartapps ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "package_name TEXT,"
                + "service_category INTEGER, "
                + "registered_time TEXT, "
                + "UNIQUE(package_name,service_category)" + ");");
    }

    /**
     * Drops only the tables listed here, each with IF EXISTS so that missing tables do not fail.
     * onCreate is run right after it on the default upgrade branch.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS emails");
        db.execSQL("DROP TABLE IF EXISTS folders");
        db.execSQL("DROP TABLE IF EXISTS accounts");
        db.execSQL("DROP TABLE IF EXISTS search");
        db.execSQL("DROP TABLE IF EXISTS attachments");
        db.execSQL("DROP TABLE IF EXISTS sync");
        db.execSQL("DROP TABLE IF EXISTS service_info");
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS pending");
        db.execSQL("DROP TABLE IF EXISTS notification");
        db.execSQL("DROP TABLE IF EXISTS fieldmap");
        db.execSQL("DROP TABLE IF EXISTS contacts");
        db.execSQL("DROP TABLE IF EXISTS contactList");
        db.execSQL("DROP TABLE IF EXISTS invitations");
        db.execSQL("DROP TABLE IF EXISTS blockedList");
        db.execSQL("DROP TABLE IF EXISTS avatars");
        db.execSQL("DROP TABLE IF EXISTS presence");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS chats");
        db.execSQL("DROP TABLE IF EXISTS thirdpartapps");
        db.execSQL("DROP TABLE IF EXISTS dbprefs");
        db.execSQL("DROP TABLE IF EXISTS easkeymap");        
    }
}
