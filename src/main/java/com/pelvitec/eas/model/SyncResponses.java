/*
 * Gathers the responses of one sync operation in three insertion-ordered lists: add responses,
 * change responses and deletion statuses. Adds and changes are exposed only as Iterable, while the
 * deletions LinkedList itself is returned, so a caller can add or remove entries through it.
 */
package com.pelvitec.eas.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Used internally to hold operation responses for delivery to the caller
 */
public class SyncResponses {

    private Collection adds = new LinkedList();;
    private Collection changes = new LinkedList();;
    private LinkedList deletions = new LinkedList();

    public void addAdd(ClientIdResponse add) {
        adds.add(add);
    }
    
    public void addChange(BasicResponse change) {
        changes.add(change);
    }

    public void addDeletion(StatusResponse deletion) {
        deletions.add(deletion);
    }

    public Iterable getAdds() {
        return adds;
    }

    public Iterable getChanges() {
        return changes;
    }

    public LinkedList getDeletions() {
        return deletions;
    }

    /**
     * True only when all three lists are empty.
     */
    public boolean isEmpty() {
        return adds.isEmpty() && changes.isEmpty() && deletions.isEmpty();
    }

    /**
     * Prints each section in insertion order using each entry's own toString, and casts each entry
     * to the type its add method accepts.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("===============START Responses Content          ===============\n");
        sb.append("=============== ADDS                  \t\t   ===============\n");
        for(Iterator i=adds.iterator(); i.hasNext();) {
            ClientIdResponse item = (ClientIdResponse)i.next();
            sb.append(item.toString()).append('\n');
        }
        sb.append("=============== CHANGES \t            \t\t   ===============\n");
        for(Iterator i=changes.iterator(); i.hasNext();) {
            BasicResponse item = (BasicResponse)i.next();
            sb.append(item.toString()).append('\n');
        }
        sb.append("=============== DELETIONS                       ===============\n");
        for(Iterator i=deletions.iterator(); i.hasNext();) {
            StatusResponse item = (StatusResponse)i.next();
            sb.append(item.toString()).append('\n');
        }
        sb.append("===============Responses Content END  \t\t   ===============\n");
        return sb.toString();
    }

}
