package com.pelvitec.sync2;

/**
 * Resolves additional key types from the key parts of a data item.
 *
 */
public interface ItemKeyResolver
{
    /**
     * This returns the key type that this resolver can handle.
     *
     * @return key type.
     */
    public short getKeyType();

    /**
     * This returns a part key for the item and index requested if it's available.
     *
     * @param itemId  the data item
     * @param keyIndex  the key index
     * @return String, null if not available
     */
    public String getKeyName(SyncItemData itemId, int keyIndex);

    /**
     * Checks for key and returns true/false.
     *
     * @param itemDataItem item
     * @param keyIndex the keyIndex
     *
     * @return true/false.
     */
    public boolean hasKey(SyncItemData itemDataItem, int keyIndex);

}
