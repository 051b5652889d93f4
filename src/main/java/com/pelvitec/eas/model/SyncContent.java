/*
 * Collects the results of one sync as three lists of new, updated and deleted items, plus the
 * collection id. The getters return the live lists, so changes a caller makes show up here and in
 * hasChanges. Deleted entries may be bare ServerItems that carry only a server id.
 */
package com.pelvitec.eas.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents the content of a sync operation - the added, updated and deleted items
 */
public class SyncContent {
    private String collectionId;
    private List newItems = new LinkedList();
    private List deletedItems = new LinkedList();
    private List updatedItems = new LinkedList();

    /**
     * Returns the returned CollectionId
     */
    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public boolean hasChanges() {
        // A set collection id alone does not count as a change.
        return (!newItems.isEmpty() || !deletedItems.isEmpty() || !updatedItems.isEmpty());
    }
    
    public void addNewItem(PropertyItem item) {
        newItems.add(item);
    }

    public void addNewItems(List items) {
        newItems.addAll(items);
    }
    
    public List getNewItems() {
        return newItems;
    }
    
    public void addDeletedItem(ServerItem item) {
        deletedItems.add(item);
    }

    /**
     * Wraps the id in a ServerItem that has no parent id.
     */
    public void addDeletedServerId(String serverId) {
        addDeletedItem(new ServerItem(serverId));
    }
    
    public List getDeletedItems() {
        return deletedItems;
    }

    public List getUpdatedItems() {
        return updatedItems;
    }

    public void addUpdatedItem(PropertyItem item) {
        updatedItems.add(item);
    }

    /**
     * Matches by identity or by server id, so a new ServerItem with the same id counts as
     * contained. A null server id on the argument throws NullPointerException as soon as it is
     * compared with an item that is not the same object.
     */
    public boolean containsDeletedItem(ServerItem serverItem) {
        boolean result = false;
        for (Iterator i = deletedItems.iterator(); i.hasNext();) {
            ServerItem item = (ServerItem) i.next();
            if (serverItem == item || serverItem.getServerId().equals(item.getServerId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Casts every new and updated entry to PropertyItem, so a list passed to addNewItems must hold
     * only PropertyItems for this to succeed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("===============START ExchangeSyncContent Content===============\n");
        sb.append("=============== NEW ITEMS                       ===============\n");
        
        for(Iterator i=newItems.iterator(); i.hasNext();) {
            PropertyItem item = (PropertyItem)i.next();
            sb.append(item.toString()).append('\n');
        }
        
        sb.append("=============== UPDATED ITEMS                   ===============\n");

        for(Iterator i=updatedItems.iterator(); i.hasNext();) {
            PropertyItem item = (PropertyItem)i.next();
            sb.append(item.toString()).append('\n');
        }

        sb.append("=============== DELETED ITEMS                   ===============\n");
        for(Iterator i=deletedItems.iterator(); i.hasNext();) {
            ServerItem item = (ServerItem)i.next();
            sb.append(item.toString()).append('\n');
        }
        sb.append("===============ExchangeSyncContent Content END ===============\n");
        return sb.toString();
    }
    
}
