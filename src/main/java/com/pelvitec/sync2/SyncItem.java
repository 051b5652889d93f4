package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

/**
 * Base class for sync items.  A sync item is a map containing the
 * following information:
 * <ul>
 * <li>A parent folder id
 * <li>An id for the sync item
 * <li>A set of item data
 * </ul>
 */
public class SyncItem extends IntArrayMap {
    private final static AppLogger log =
            AppLogger.getLogger("com.pelvitec.sync.Z7SyncItem");

    /**
     * Construct empty sync item.
     */
    public SyncItem() {
        super();
    }

    /**
     * Create empty SyncItem with given capacity
     * @param capacity capacity of the map
     */
    public SyncItem(int capacity) {
        super(capacity);
    }

    /**
     * Construct sync item given all of its major parameters.
     *
     * @param parentId Sync parent id
     * @param id Item id of the object
     * @param localCount Local change count of the object
     * @param remoteCount Remote change count of the object
     * @param dataType Data type of the object
     */
    public SyncItem(int parentId,
                    int id,
                    short localCount,
                    short remoteCount,
                    short dataType)
    {
        super();

        setParentFolderId(parentId);
        setId(id);
        setDataType(dataType);
        setLocalChangeCount(localCount);
        setRemoteChangeCount(remoteCount);
    }

    /**
     * Construct sync item from another map.
     *
     * @param source Map to use for construction
     */
    public SyncItem(IntArrayMap source) {
        super(source);
    }

    /**
     * Sets the sync id.
     * @param id Id to assign to the item
     */
    public void setId(int id) {
        put(ResultCodes.SYNC_ID, new Integer(id));
    }

    /**
     * Gets the sync id.
     *
     * @return Sync id of the item.
     */
    public int getId() {
        return getInt(ResultCodes.SYNC_ID, 0);
    }

    /**
     * Sets the local change count value.
     *
     * @param count Change count to assign.
     */
    public void setLocalChangeCount(short count) {
        put(ResultCodes.LOCAL_CHANGE_COUNT, new Short(count));
    }

    /**
     * Gets the local change count.
     *
     * @return The local change count.
     */
    public short getLocalChangeCount() {
        return getShort(ResultCodes.LOCAL_CHANGE_COUNT, (short)0);
    }

    /**
     * Sets the remote change count value.
     *
     * @param count Change count value to assign.
     */
    public void setRemoteChangeCount(short count) {
        put(ResultCodes.REMOTE_CHANGE_COUNT, new Short(count));
    }

    /**
     * Gets the remote change count.
     *
     * @return The remote change count.
     */
    public short getRemoteChangeCount() {
        return getShort(ResultCodes.REMOTE_CHANGE_COUNT, (short)0);
    }

    public void setLocalChangeCountStart(short count) {
        put(ResultCodes.LOCAL_CHANGE_COUNT_START, new Short(count));
    }

    public short getLocalChangeCountStart() {
        return getShort(ResultCodes.LOCAL_CHANGE_COUNT_START, (short)0);
    }

    public boolean hasLocalChangeCountStart() {
        return containsKey(ResultCodes.LOCAL_CHANGE_COUNT_START);
    }

    /**
     * Prefers the start count when one has been recorded, even if it is 0, and otherwise falls
     * back to the local change count.
     */
    public short getEffectiveChangeCount() {
        return hasLocalChangeCountStart() ? 
            getLocalChangeCountStart() : getLocalChangeCount();
    }

    /**
     * Sets the update type.
     *
     * @param updateType Update type
     */
    public void setUpdateType(int updateType) {
        put(ResultCodes.UPDATE_TYPE, new Integer(updateType));
    }

    /**
     * Gets the update type.
     *
     * @return The update type for this object
     */
    public int getUpdateType() {
        return getInt(ResultCodes.UPDATE_TYPE, 0);
    }

    /**
     * Sets the data for the item.  Items assigned via this method are copied
     * to a new SyncItemData object.
     *
     * @param value Data value to assign to this item.
     */
    public void setItemData(SyncItemData value) {
        // A null value is stored directly, leaving the key mapped to null instead of removed.
        if( null == value ){
            put(ResultCodes.ITEM_DATA, value);
        }else{
            // Stores a copy without the data-key entry, so later changes to the argument do not
            // reach this item.
            SyncItemData data = new SyncItemData(value);
            data.remove(ResultCodes.ITEM_DATA_KEY);
            put(ResultCodes.ITEM_DATA, data);
        }
    }

    /**
     * Gets the item data.
     *
     * @return Assigned item data or null if none defined.
     */
    public SyncItemData getItemData() {
        Object data = get2(ResultCodes.ITEM_DATA);

        // the stored value may be a plain map instead of SyncItemData

        if(data == null) {
            return null;
        } else if (data instanceof SyncItemData) {
            return (SyncItemData)data;
        } else if (data instanceof IntArrayMap) {
            // A plain map is wrapped each call, so changes to the returned object may not be
            // written back.
            return new SyncItemData((IntArrayMap)data);
        } else {
            return null;
        }
    }

    /**
     * Sets the parent folder id.
     *
     * @param id Folder id this item belongs to.
     */
    public void setParentFolderId(int id) {
        put(ResultCodes.PARENT_FOLDER_ID, new Integer(id));
    }

    /**
     * Gets the parent folder id.
     *
     * @return The parent folder id.
     */
    public int getParentFolderId() {
        return getInt(ResultCodes.PARENT_FOLDER_ID, 0);
    }

    /**
     * Whether this item currently has a sync id.
     *
     * @return true if this item has a sync id in it;
     *         false if not.
     */
    public boolean hasSyncId() {
        return containsKey(ResultCodes.SYNC_ID);
    }

    /**
     * Whether this item currently has a string sync id.
     *
     * @return true if this item has a string sync id in it;
     *         false if not.
     */
    public boolean hasStringSyncId() {
        return containsKey(ResultCodes.SYNC_STRING_ID);
    }

    /**
     * Sets the string sync id.
     *
     * @param value string Sync ID.
     */
    public void setStringSyncId(String value) {
        put(ResultCodes.SYNC_STRING_ID, value);
    }

    /**
     * Gets the string sync id.
     *
     * @return String Sync id or null if not defined.
     */
    public String getStringSyncId() {
        return getString(ResultCodes.SYNC_STRING_ID);
    }

    /**
     * Sets the item data type.
     *
     * @param value Data type of the item data.
     */
    public void setDataType(short value) {
        // Stored as Integer although the API takes a short; validateItem expects Integer for this
        // key.
        put(ResultCodes.DATA_TYPE, new Integer(value));
    }

    /**
     * Gets the data type.
     *
     * @return Sync data type defining this item's data field
     */
    public short getDataType() {
        return (short)getInt(ResultCodes.DATA_TYPE, 0);
    }

    /**
     * Sets the update operation flags.
     *
     * @param flags Update operation flags
     */
    public void setUpdateFlags(int flags) {
        put(ResultCodes.UPDATE_FLAGS, new Integer(flags));
    }

    /**
     * Gets the update flags.
     *
     * @return The assigned update flags.
     */
    public int getUpdateFlags() {
        return getInt(ResultCodes.UPDATE_FLAGS, 0);
    }

    /**
     * Checks that every present field has the type its accessor casts to. Both ids may be absent
     * only if one of them exists, since an item needs an integer or a string id.
     */
    public boolean validateItem(ItemKeyResolver lookup) {
        if (get2(ResultCodes.PARENT_FOLDER_ID) != null &&
            !(get2(ResultCodes.PARENT_FOLDER_ID) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID) is invalid type");
            return false;
        }
        if (!(get2(ResultCodes.SYNC_ID) instanceof Integer) &&
            !(get2(ResultCodes.SYNC_STRING_ID) instanceof String)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_ID) is invalid type or null");
            return false;
        }
        if (get2(ResultCodes.DATA_TYPE) != null &&
            !(get2(ResultCodes.DATA_TYPE) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_DATA_TYPE) is invalid type");
            return false;
        }
        if (get2(ResultCodes.UPDATE_FLAGS) != null &&
            !(get2(ResultCodes.UPDATE_FLAGS) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_UPDATE_FLAGS) is invalid type");
            return false;
        }
        if (get2(ResultCodes.LOCAL_CHANGE_COUNT) != null &&
            !(get2(ResultCodes.LOCAL_CHANGE_COUNT) instanceof Short)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT) is invalid type");
            return false;
        }
        if (get2(ResultCodes.REMOTE_CHANGE_COUNT) != null &&
            !(get2(ResultCodes.REMOTE_CHANGE_COUNT) instanceof Short)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_REMOTE_CHANGE_COUNT) is invalid type");
            return false;
        }
        if (get2(ResultCodes.LOCAL_CHANGE_COUNT_START) != null &&
            !(get2(ResultCodes.LOCAL_CHANGE_COUNT_START) instanceof Short)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START) is invalid type");
            return false;
        }
        if (get2(ResultCodes.UPDATE_TYPE) != null &&
            !(get2(ResultCodes.UPDATE_TYPE) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_UPDATE_TYPE) is invalid type");
            return false;
        }
        if (get2(ResultCodes.UPDATED_AFTER_ERRORS) != null &&
            !(get2(ResultCodes.UPDATED_AFTER_ERRORS) instanceof Boolean)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_UPDATED_AFTER_ERRORS) is invalid type");
            return false;
        }
        if (get2(ResultCodes.ITEM_DATA) != null &&
            !(get2(ResultCodes.ITEM_DATA) instanceof IntArrayMap)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) is invalid type");
            return false;
        }
        // Item data must also be known to the lookup for this item's data type; a missing data
        // type is checked as 0.
        if (get2(ResultCodes.ITEM_DATA) != null &&
            !lookup.hasKey(new SyncItemData((IntArrayMap)get2(ResultCodes.ITEM_DATA)),
            getInt(ResultCodes.DATA_TYPE, 0))) {
            return false;
        }
        return true;
    }
}
