package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.util.Iterator;

/**
 * Interface to allow access to the sync map as needed.
 *
 */
public interface SyncMapAccess
{
    /**
     * Refresh the map data.
     * 
     * @return ResultCode.
     */
    ResultCode refreshMap();
    
    /**
     * Find an item.
     * 
     * @param itemId id.
     * @param mapItem map item return.
     * @return ResultCode.
     */
    ResultCode findItem(int itemId, SyncMapItem[] mapItem);
    
    /**
     * Find a map item by key.
     *
     * @param key SyncMessage
     * @param mapItem map item return
     * @return Resultcode
     */
    ResultCode findItemByKey(SyncMessage key, SyncMapItem[] mapItem);

    /**
     * Find a map item by name.
     *
     * @param  name the name.
     * @param mapItem map item return
     * @return Resultcode
     */
    ResultCode findItemByName(String name, SyncMapItem[] mapItem);
    
    /**
     * Add map item.
     * 
     * @param item map item.
     * @return ResultCode
     */
    ResultCode addMapItem(SyncMapItem item);
    
    /**
     * Update the map item.
     * 
     * @param item map item.
     * @return Resultcode
     */
    ResultCode updateMapItem(SyncMapItem item);
    
    /**
     * Remove a map item by id.
     * 
     * @param id id of a map item.
     * @return ResultCode
     */
    ResultCode removeItemById(int id);
    
    /**
     * Save the account's data-store count for this map.
     * 
     * @param dataStoreCount the count to store
     * @return Resultcode
     */
    ResultCode saveDataStoreCount(int dataStoreCount);
    
    /**
     * Id of the latest change in the map.
     * 
     * @return latest change id.
     */
    int getLatestChangeId();
    
    /**
     * Iterator on the map.
     * 
     * @return iterator on the map
     */
    Iterator getItemIterator();
    
    /**
     * Return the sync result code.
     * 
     * @return ResultCode of the sync.
     */
    ResultCode getSyncResult();
    
    /**
     * Returns count of items in map.
     * 
     * @return total count of map items
     */
    int getItemCount();
    
}
