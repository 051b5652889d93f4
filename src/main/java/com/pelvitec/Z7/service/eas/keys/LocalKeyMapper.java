/*
 * Maps server item ids to integer local keys, with an optional guid, for one account, storing each
 * mapping as a content provider row tagged with account_id. resolveKey is the main entry: it
 * returns an existing local key, or assigns one from a fixed table for root-level folders or from
 * a per-account counter, then inserts the row. The counter is read from the account preferences
 * when the mapper is built and written back on each insert. Lookups return 0, or "0" or null for
 * reverse lookups, when nothing matches.
 */
package com.pelvitec.Z7.service.eas.keys;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.EasKeyMapContract;
import com.pelvitec.calendar.CalendarEvent;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.ServerItem;

import java.util.logging.Level;

public class LocalKeyMapper implements KeyMapper {

    /**
     * Column order is relied on: index 0 is read as the server key, 1 as the local key and 2 as
     * the guid.
     */
    private static final String[] PROJECTION = {
        "server_key",
        "local_key",
        "guid"
      };
    
    private int accountId;
    
    /**
     * Last local key handed out; a new account starts at 108, the highest fixed folder key in
     * mapFolderType, so generated keys begin at 109.
     */
    private int localKeyCounter;
    
    public LocalKeyMapper(int accountId) {
        this.accountId = accountId;
        localKeyCounter = Prefs.forAccount(accountId).getInt("localKeyCounter", 108);
    }
    
    @Override
    public Integer getLocalKeyForServerKey(String serverKey) {
        // Null and "0" resolve to 0 without a query; getServerKey maps 0 back to "0".
        if (serverKey == null || "0".equals(serverKey))
            return 0;
        
        Cursor cursor = Z7App.getInstance().getContentResolver().query(
                EasKeyMapContract.easKeyMapUri, 
                PROJECTION, 
                "server_key=? AND account_id=" + accountId, 
                new String[]{serverKey},
                null);
        
        if (cursor != null) {
            try {
                // Only the first matching row is read; with several rows, which one comes first
                // depends on the provider's default order.
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(PROJECTION[1]));
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "BaseKeyMapper", "Filed to get local key: ", e);
                }
            } finally {
                cursor.close();
            }
        }
        
        return 0;
    }
    
    @Override
    public Integer getLocalKeyForGuid(String guid) {
        // A null or empty guid returns 0 without querying, the same value used when no row
        // matches.
        if (guid == null || guid.length() == 0)
            return 0;
        
        Cursor cursor = Z7App.getInstance().getContentResolver().query(
              EasKeyMapContract.easKeyMapUri, 
              PROJECTION, 
              "guid=? AND account_id=" + accountId, 
              new String[]{guid},
              null);
          
          if (cursor != null) {
              try {
                  if (cursor.moveToFirst()) {
                      return cursor.getInt(cursor.getColumnIndex(PROJECTION[1]));
                  }
              } catch (Exception e) {
                  if (Z7Logger.isLoggable(Level.SEVERE)) {
                      Z7Logger.logThrown(Level.SEVERE, "BaseKeyMapper", "Filed to get local key: ", e);
                  }
              } finally {
                  cursor.close();
              }
          }
          
          return 0;
    }
    
    @Override
    public String getServerKey(Integer localKey) {
        // A null Integer would throw here on unboxing.
        if (localKey == 0)
            return "0";
        
        Cursor cursor = Z7App.getInstance().getContentResolver().query(
                EasKeyMapContract.easKeyMapUri, 
                PROJECTION, 
                "local_key=? AND account_id=" + accountId, 
                new String[]{localKey.toString()},
                null);
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(PROJECTION[0]));
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "BaseKeyMapper", "Filed to get server key: ", e);
                }
            } finally {
                cursor.close();
            }
        }
        
        // Null, not "0", means no mapping exists or the read failed.
        return null;
    }
    
    @Override
    public String getGuid(Integer localKey) {
        if (localKey == 0)
            return null;
        
        Cursor cursor = Z7App.getInstance().getContentResolver().query(
              EasKeyMapContract.easKeyMapUri, 
              PROJECTION, 
              "local_key=? AND account_id=" + accountId, 
              new String[]{localKey.toString()},
              null);
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(PROJECTION[2]));
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "BaseKeyMapper", "Filed to get guid: ", e);
                }
            } finally {
                cursor.close();
            }
        }
        
        return null;
    }
    
    @Override
    public Integer resolveKey(ServerItem item) {
        // An existing mapping wins, so repeated calls for one server id return the same key
        // without inserting again.
        Integer localKey = getLocalKeyForServerKey(item.getServerId());
        if (localKey != 0) {
            return localKey;
        }
        if (item instanceof Folder) {
            // A root folder of type 2, for example, gets key 1; a non-root folder or an unlisted
            // type gets 0 and falls through to the counter.
            localKey = mapFolderType((Folder) item);
        }
        if (localKey == 0) {
            localKey = nextLocalKey();
        }

        String guid = null;
        // A guid is recorded only for calendar events, taken from their uid.
        if (item instanceof CalendarEvent) {
            guid = ((CalendarEvent)item).getUid();
        }
        
        // insertMapping also saves the counter, so a key just produced by nextLocalKey is
        // persisted here.
        insertMapping(item.getServerId(), localKey, guid);
        
        return localKey;
    }
    
    /**
     * Fixed keys apply only to folders with a root parent and span 1–5 and 101–108; type 12 is
     * split by display name, with "Sync Issues" getting 107, "RSS Feeds" 108 and any other name 0.
     */
    private int mapFolderType(Folder entry) {
        if (entry.isRootParent()) {
          switch(entry.getType()) {
          case 2:
            return 1;
          case 4:
            return 3;
          case 3:
            return 4;
          case 5:
            return 5;
          case 7:
            return 101;
          case 8:
            return 102;
          case 9:
            return 103;
          case 10:
            return 104;
          case 11:
            return 105;
          case 6:
            return 2;
          case 14:
            return 106;
          case 12:
              if ("Sync Issues".equals(entry.getDisplayName())) {
                  return 107;
              } else if ("RSS Feeds".equals(entry.getDisplayName())) {
                  return 108;
              }
              break;
          }
        }
        
        return 0;
      }
        
    private int nextLocalKey() {
        // The incremented value lives only in memory until insertMapping saves it.
        return ++localKeyCounter;
    }
    
    @Override
    public boolean updateByServerKey(String srcServerKey, String newServerKey, String newGuid) {
        // The local key is passed as null so buildValues leaves it out and matched rows keep
        // theirs; a null new server key or guid likewise keeps the old value. True when at least
        // one row changed.
        ContentValues values = buildValues(newServerKey, null,newGuid);
        return Z7App.getInstance().getContentResolver().update(
            EasKeyMapContract.easKeyMapUri, 
            values, 
            "server_key=? AND account_id=?", 
            new String[]{srcServerKey, String.valueOf(accountId)}) > 0;
    }
    
    @Override
    public boolean updateByGuid(String serverKey, String localKey, String guid) {
      // Any new value given as null is left unchanged in matched rows.
      ContentValues values = buildValues(serverKey, localKey, guid);
        return Z7App.getInstance().getContentResolver().update(
            EasKeyMapContract.easKeyMapUri, 
            values, 
            "guid=? AND account_id=?", 
            new String[]{guid, String.valueOf(accountId)}) > 0;
    }

    @Override
    public void addMapping(String serverKey, Integer localKey, String guid) {
    	// Inserts without checking for an existing row, and saves the counter unchanged.
    	insertMapping(serverKey, localKey, guid);
    }
    
    @Override
    public void removeByLocalKey(Integer localKey) {
       // localKey must not be null, since its toString is taken.
       deleteByColumn("local_key", localKey.toString());
    }
    
    @Override
    public void removeByServerKey(String serverKey) {
      deleteByColumn("server_key", serverKey);
    }
    
    @Override
    public void clear() {
        // Only this account's rows go; the saved counter stays, so later keys keep rising.
        Z7App.getInstance().getContentResolver().delete(EasKeyMapContract.easKeyMapUri, "account_id=" + accountId, null);
    }

    @Override
    public boolean containsServerKey(String serverKey) {
        Cursor cursor = Z7App.getInstance().getContentResolver().query(
                EasKeyMapContract.easKeyMapUri, 
                PROJECTION, 
                "server_key=? AND account_id=" + accountId, 
                new String[]{serverKey},
                null);
            
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // True on any matching row; no row, a null cursor or a read failure give
                    // false.
                    return cursor.getCount() > 0;
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "BaseKeyMapper", "Filed to contains server key: ", e);
                }
            } finally {
                cursor.close();
            }
        }
            
        return false;
    }
    
    private void insertMapping(String serverKey, Integer localKey, String guid) {
    	// The counter is saved on every insert, whether or not the key came from it.
    	Prefs.forAccount(accountId).edit().putInt("localKeyCounter", localKeyCounter).commit();
    	ContentValues values = buildValues(serverKey, localKey.toString(), guid);
    	// account_id is set only here, tying each row to the account every query filters on.
    	values.put("account_id", accountId);
        Z7App.getInstance().getContentResolver().insert(EasKeyMapContract.easKeyMapUri, values);
    }
    
    private void deleteByColumn(String column, String value) {
    	Z7App.getInstance().getContentResolver().delete(
    		EasKeyMapContract.easKeyMapUri, 
    		column + "=? AND account_id=" + accountId, 
    		new String[]{value});    	
    }
    
    /**
     * Null arguments are left out rather than stored as null, which lets the update methods change
     * only some columns.
     */
    private ContentValues buildValues(String serverKey, String localKey, String guid) {
    	ContentValues values = new ContentValues();
        if (serverKey != null)
        	values.put("server_key", serverKey);
        if (localKey != null)
        	values.put("local_key", localKey);
        if (guid != null)
        	values.put("guid", guid);
        
        return values;
    }
}
