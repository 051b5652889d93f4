/*
 * Content provider for feed data held in one SQLite database with three tables: feedchannels,
 * feeditems and feedsearch. Through the ContentProvider interface it only answers queries and MIME
 * types; the standard delete, insert and update return 0 or null and change nothing. Writes go
 * through public synchronized methods called directly on the instance. These stamp times, run the
 * SQL, notify the matching contract URI and, for some channel changes, broadcast an Intent through
 * CallbackDispatcher carrying the channel id and feed link. onCreate must run first, since every
 * method uses dbHelper.
 */
package com.pelvitec.Z7.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class Z7FeedContentProvider extends ContentProvider {

    /**
     * Assigned in onCreate and null before that, so every query and write method relies on
     * onCreate having run.
     */
    FeedDatabaseHelper dbHelper;
    /**
     * Unregistered URIs match as NO_MATCH, which query and getType both reject in their default
     * cases.
     */
    UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public Z7FeedContentProvider() {

        // match codes: 4xxx channels, 5xxx items, 6xxx search; xxx1 = all rows, xxx2 = single row
        uriMatcher.addURI("com.pelvitec.provider.feed", "feedchannels", 4001);
        // The # wildcard matches only a numeric segment, so a path such as "feedchannels/abc"
        // falls to the default case.
        uriMatcher.addURI("com.pelvitec.provider.feed", "feedchannels/#", 4002);

        uriMatcher.addURI("com.pelvitec.provider.feed", "feeditems", 5001);
        uriMatcher.addURI("com.pelvitec.provider.feed", "feeditems/#", 5002);

        uriMatcher.addURI("com.pelvitec.provider.feed", "feedsearch", 6001);
        uriMatcher.addURI("com.pelvitec.provider.feed", "feedsearch/#", 6002);

    }

    @Override
    public boolean onCreate() {

        dbHelper = new FeedDatabaseHelper(getContext());
        // Opens the database eagerly at provider start instead of on the first call.
        dbHelper.getWritableDatabase();

        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion through the resolver changes nothing and reports zero rows; deleteChannel,
        // deleteItems and the other public methods do the real work.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insertion through the resolver is not handled and returns null; insertChannel and
        // insertItem are used instead.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Resolver updates report zero rows; updateChannel and updateItem carry out updates.
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        Cursor c = null;

        // Every matched case sets this: caller order if non-blank, otherwise title for channels
        // and search and channel_id for items.
        String orderBy = null;
        switch (uriMatcher.match(uri)) {
        case 4002:

            // Segment 1 is the row id, e.g. "feedchannels/42" adds _id=42; the # pattern already
            // required digits there. Control then falls through to set the table and order.
            qb.appendWhere(FeedChannelsColumns._ID + "=" + uri.getPathSegments().get(1));
            // fall through

        case 4001:

            qb.setTables("feedchannels");

            // A null or whitespace-only sort order falls back to ordering by title.
            if (sortOrder == null || sortOrder.trim().length() == 0)
                orderBy = "title";
            else
                orderBy = sortOrder;

            break;

        case 5002:

            qb.appendWhere(FeedItemsColumns._ID + "=" + uri.getPathSegments().get(1));
            // fall through

        case 5001:
            qb.setTables("feeditems");

            if (sortOrder == null || sortOrder.trim().length() == 0)
                orderBy = "channel_id";
            else
                orderBy = sortOrder;
            break;

        case 6002:

            qb.appendWhere(FeedSearchColumns._ID + "=" + uri.getPathSegments().get(1));
            // fall through

        case 6001:
            qb.setTables("feedsearch");

            if (sortOrder == null || sortOrder.trim().length() == 0)
                orderBy = "title";
            else
                orderBy = sortOrder;
            break;

        default:
            throw new UnsupportedOperationException("Unknown URI request");
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // The caller's selection is ANDed with any id restriction added by appendWhere;
            // groupBy and having are null.
            c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
            // Register to watch a content URI for changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // Any failure, including an SQL error in the caller's selection, is logged and
            // answered with a null cursor instead of an exception.
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7FeedContentProvider", "Error executing query. " + e);
            }
            c = null;
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String retType = null;

        // Single-row and all-row codes both return a dir type; search codes 6001 and 6002 reach
        // the default and throw.
        switch (uriMatcher.match(uri)) {

        case 4001:
        case 4002:
            retType = "vnd.android.cursor.dir/vnd.seven.feedchannel";
            break;

        case 5002:
        case 5001:
            retType = "vnd.android.cursor.dir/vnd.seven.feeditem";
            break;

        default:
            throw new IllegalArgumentException("Unknow URI request");

        }

        return retType;

    }

    /**
     * Stamps subDate, created and modified with one shared timestamp and sets isNew, overwriting
     * any such values the caller supplied; the caller's ContentValues object is changed in place.
     */
    public synchronized int insertChannel(ContentValues values) {
        long currentDate = System.currentTimeMillis();
        values.put("subDate", currentDate);
        values.put("created", currentDate);
        values.put("modified", currentDate);
        values.put("isNew", true);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insert returns -1 on failure, so the notify and broadcast run only for a real row; the
        // long id is narrowed to int for the return.
        long rowId = db.insert("feedchannels", null, values);
        if (rowId > 0) {

            // Notify listeners
            getContext().getContentResolver().notifyChange(FeedChannelsContract.CONTENT_URI, null);

            // create intent for event of addition new feed channels
            broadcastFeedEvent("com.pelvitec.Z7.FEED_CHANNEL_ADDED", "" + rowId,
                    values.getAsString("feedLink"));
        }
        return (int) rowId;
    }

    public synchronized int updateChannel(ContentValues values) {
        int retVal = 0;

        // set modified date = now
        values.put("modified", System.currentTimeMillis());

        // Unboxing means values must contain _id or this throws NullPointerException; the id is
        // then removed so the update cannot rewrite the key.
        long channelId = values.getAsLong(FeedChannelsColumns._ID);

        values.remove(FeedChannelsColumns._ID);

        // Read before the update so the broadcast can carry the link; it is null if the caller did
        // not include it.
        String link = values.getAsString("feedLink");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        retVal = db.update("feedchannels", values, FeedChannelsColumns._ID
                + "=" + channelId, null);

        // Notify listeners
        if (retVal > 0) {
            getContext().getContentResolver().notifyChange(FeedChannelsContract.CONTENT_URI, null);

            // create intent for event of update channel
            broadcastFeedEvent("com.pelvitec.Z7.FEED_CHANNEL_UPDATED", "" + channelId, link);
        }

        return retVal;
    }

    public synchronized boolean deleteChannel(long channelId) {
        // step reaches 2 only when a channel row was deleted and the transaction ended; with no
        // matching channel, step ends at 1 and nothing is notified or broadcast.
        int step = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean retVal = false;

        if (db != null) {
            db.beginTransaction();

            try {
                // delete items
                int deletedItems = db.delete("feeditems",
                        "channel_id=" + channelId, null);
                // delete channel
                int deletedChannels = db.delete("feedchannels",
                        FeedChannelsColumns._ID + "=" + channelId, null);

                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7FeedContentProvider", " DelItems: " + deletedItems
                            + ", DelChannels: " + deletedChannels);
                }
                // Without a deleted channel row the transaction is not marked successful, so item
                // deletions for that id are rolled back too.
                if (deletedChannels > 0) {
                    db.setTransactionSuccessful();
                    step++;
                }

            } finally {
                // If a delete throws, endTransaction still rolls back and the exception then
                // leaves the method before the step check.
                db.endTransaction();
                step++;
            }
        }

        if (step == 2) {

            // Notify listeners
            getContext().getContentResolver().notifyChange(FeedChannelsContract.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(FeedItemsContract.CONTENT_URI, null);

            // create intent for event of deleting feed channel
            broadcastFeedEvent("com.pelvitec.Z7.FEED_CHANNEL_DELETED", "" + channelId, "");

            retVal = true;
        }

        return retVal;
    }

    /**
     * A null list leaves the where clause null, which updates every channel; otherwise only the
     * listed ids change.
     */
    public synchronized void setChannelsNew(ArrayList channelIds, boolean isNew) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db != null) {

            ContentValues values = new ContentValues();
            values.put("isNew", isNew);

            String linkList = null;
            String linkListForLog = null;
            String whereClause = null;
            if (channelIds != null) {
                linkList = CommonUtils.toSqlInList(channelIds);
                whereClause = FeedChannelsColumns._ID + " IN " + linkList;
                linkListForLog = linkList.substring(1, linkList.length() - 1);
            }

            int retVal = db.update("feedchannels", values, whereClause, null);

            // Listeners are notified only when at least one row changed, and no broadcast is sent
            // for this change.
            if (retVal > 0) {
                getContext().getContentResolver().notifyChange(FeedChannelsContract.CONTENT_URI,
                        null);
            }
        }

    }

    /**
     * channel_id must be present, because unboxing a missing value throws NullPointerException.
     * Stamps created and modified and marks the item unread, then returns the row id as int, or -1
     * if the insert failed; no listeners are notified.
     */
    public synchronized int insertItem(ContentValues values) {
        long channelId = values.getAsLong("channel_id");

        long currentDate = System.currentTimeMillis();
        values.put("created", currentDate);
        values.put("modified", currentDate);
        values.put("isUnread", true);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("feeditems", null, values);
        return (int) rowId;
    }

    /**
     * Each update refreshes modified and marks the item unread again. _id and channel_id must both
     * be present; both are removed before writing, so this call cannot move an item to another
     * channel.
     */
    public synchronized int updateItem(ContentValues values) {
        int retVal = 0;
        values.put("modified", System.currentTimeMillis());
        values.put("isUnread", true);
        long channelId = values.getAsLong("channel_id");

        long itemId = values.getAsLong(FeedItemsColumns._ID);

        values.remove(FeedItemsColumns._ID);
        values.remove("channel_id");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        retVal = db.update("feeditems", values, FeedItemsColumns._ID + "="
                + itemId, null);

        return retVal;
    }

    /**
     * Deletes the row whose _id equals itemID and returns the count; listeners are not notified.
     */
    public synchronized int deleteItemById(int itemID, int channelID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = FeedItemsColumns._ID + "=" + itemID;
        int retVal = db.delete("feeditems", whereClause, null);

        return retVal;
    }

    /**
     * The where clause is always limited to channelId. A null list affects every item in that
     * channel; otherwise only the listed ids change, e.g. channel 3 with ids 7 and 9 changes just
     * those two items of channel 3.
     */
    public synchronized void setItemsUnread(ArrayList itemsIds, long channelId, boolean isUnread) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db != null) {

            ContentValues values = new ContentValues();
            values.put("isUnread", isUnread);

            String linkList = null;
            String linkListForLog = null;

            String whereClause = "channel_id=" + channelId;
            if (itemsIds != null) {
                linkList = CommonUtils.toSqlInList(itemsIds);

                whereClause += " AND " + FeedItemsColumns._ID + " IN " + linkList;

                linkListForLog = linkList.substring(1, linkList.length() - 1);
            }

            int retVal = db.update("feeditems", values, whereClause, null);

            if (retVal > 0) {
                getContext().getContentResolver().notifyChange(FeedItemsContract.CONTENT_URI, null);
            }
        }
    }

    /**
     * As in setItemsUnread: always limited to channelId, with a null list deleting every item of
     * that channel.
     */
    public synchronized void deleteItems(ArrayList itemsIds, long channelId) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db != null) {

            String itemsIdsList = null;
            String linkListForLog = null;

            String whereClause = "channel_id=" + channelId;

            if (itemsIds != null) {
                itemsIdsList = CommonUtils.toSqlInList(itemsIds);
                linkListForLog = itemsIdsList.substring(1, itemsIdsList.length() - 1);

                whereClause += " AND " + FeedItemsColumns._ID + " IN " + itemsIdsList;

            }

            int retVal = db.delete("feeditems", whereClause, null);

            if (retVal > 0) {
                getContext().getContentResolver().notifyChange(FeedItemsContract.CONTENT_URI, null);
            }
        }
    }

    //
    // Insert/Delete operation for search result
    // --------------------------------------------------

    public synchronized void insertSearchResults(List srList) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            // srList must be non-null and each element must be an IntArrayMap, or the cast throws.
            // Rows are inserted one by one outside a transaction, so a bad element part way leaves
            // the earlier rows in place.
            for (int i = 0; i < srList.size(); i++) {

                IntArrayMap srData = (IntArrayMap) srList.get(i);

                ContentValues values = new ContentValues();
                values.put("link",
                        srData.getString(ResultCodes.FEED_SEARCH_LINK));
                values.put("title",
                        srData.getString(ResultCodes.FEED_SEARCH_TITLE));

                db.insert("feedsearch", null, values);
            }

            // Notifies once after the loop, even when the list was empty.
            getContext().getContentResolver().notifyChange(FeedSearchContract.CONTENT_URI, null);
        }
    }

    public synchronized void clearSearchResults() {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            // A null where clause deletes every search row.
            db.delete("feedsearch", null, null);
            getContext().getContentResolver().notifyChange(FeedSearchContract.CONTENT_URI, null);
        }
    }

    public synchronized boolean deleteAllFeeds() {
        int step = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean retVal = false;

        if (db != null) {

            // Search rows are cleared before and outside the transaction, so they stay deleted
            // even if the channel delete rolls back.
            db.delete("feedsearch", null, null);

            db.beginTransaction();
            try {
                // delete items
                int deletedItems = db.delete("feeditems", "1", null);
                // delete channels
                int deletedChannels = db.delete("feedchannels", "1", null);

                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7FeedContentProvider", " DelItems: " + deletedItems
                            + ", DelChannels: " + deletedChannels);
                }
                // With no channel rows the transaction rolls back, so item deletions are undone,
                // nothing is notified and false is returned.
                if (deletedChannels > 0) {
                    db.setTransactionSuccessful();
                    step++;
                }

            } finally {
                db.endTransaction();
                step++;
            }
        }

        if (step == 2) {

            // Notify listeners
            getContext().getContentResolver().notifyChange(FeedChannelsContract.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(FeedItemsContract.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(FeedSearchContract.CONTENT_URI, null);

            // create intent for event of deleting all feed channels
            broadcastFeedEvent("com.pelvitec.Z7.FEED_CHANNEL_DELETED", "*", "");

            retVal = true;
        }

        return retVal;
    }

    /**
     * Sends channel_id and feed_link as string extras, logging the event at WARNING level before
     * dispatching it through CallbackDispatcher.
     */
    private void broadcastFeedEvent(String action, String channelId, String link) {
        Intent intent = new Intent(action);
        intent.putExtra("channel_id", channelId); // channelID
        intent.putExtra("feed_link", link); // link
        
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, "Z7FeedContentProvider", "[Feed]  Action: " + action + ", Ch: "
                    + channelId + " , FeedLink: " + link);
        }
        
        CallbackDispatcher.broadcastEvent(intent);
    }
}
