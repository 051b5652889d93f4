package com.pelvitec.Z7.service.eassync;

import com.pelvitec.eas.model.Folder;

import java.util.Comparator;

/**
 * Used to sort pending folders so that folders of type 2 are synced first.
 */
class PendingPriorityComparator 
implements Comparator
{
   final EasEventHandler outer;
   
   PendingPriorityComparator( EasEventHandler outer) {
      this.outer = outer;
   }
   
   @Override
   public int compare(Object o1, Object o2) {
      return comparePending( (Folder) o1, (Folder) o2);
   }

   // Folders of type 2 come first
   public int comparePending(Folder a, Folder b) {
        // Returns 0 when both or neither folder is of type 2, so the order stays consistent.
        return Boolean.compare(b.getType() == 2, a.getType() == 2);
    }
}
