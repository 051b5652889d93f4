/*
 * Plain mutable record of one sync item's ids, tree depth, label and visibility; the only
 * constructor assigns every field, so localId starts at -1 rather than its initializer 0.
 */
package com.pelvitec.Z7.service.persistence;

public class SyncItemInfo {
    public int syncId;
    public int localId = 0;
    public int parentId = -1;
    public int level = 0;
    public String label = "";
    public boolean visible = true;

    public SyncItemInfo(int theItemSyncId, String theServerSideName,
            int theParentId, int theLevel, boolean theVisible) {
        syncId = theItemSyncId;
        localId = -1;
        visible = theVisible;
        level = theLevel;
        parentId = theParentId;
        label = theServerSideName;
    }
}
