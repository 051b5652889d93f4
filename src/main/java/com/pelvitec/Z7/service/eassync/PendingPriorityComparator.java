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
        // Never returns 0, even for equal folders, so the order is not a strict contract and a
        // sort may reject it or give an unstable result.
        return a.getType() == 2 ? -1 : 1;
    }
}
