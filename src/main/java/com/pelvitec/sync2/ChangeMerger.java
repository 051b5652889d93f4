/*
 * Merges a pending sync entry with a newer entry for the same item. accept chooses a case from the
 * pair of update types, writes any combined entry into newEntries[0] and returns whether one was
 * produced. merge supplies the key/value union that several of those cases use. After the case is
 * chosen, the change counts of the result are adjusted against the old entry.
 */
package com.pelvitec.sync2;

import app.logging.AppLogger;

public class ChangeMerger implements EntryFilter {
	
	private static final AppLogger	LOG	=	AppLogger.getLogger("com.pelvitec.sync.Z7LogChangeMerger");
 
	/**
	 * Builds a fresh item from the old entry's keys and then the new entry's keys, so on a key
	 * present in both the new entry's value wins because it is put last.
	 */
	public SyncItem merge(SyncItem oldEntry, SyncItem newEntry) {
		SyncItem newSI = new SyncItem();
		
		newSI.putAll( oldEntry );
		newSI.putAll( newEntry );
				
		return newSI;
	}

	/* 
	 * Combines the old and the new entry into newEntries[0] where the update types allow it.
	 * The resulting entry keeps the higher local change count and the lower effective change count
	 * of the old entry.
	 */
	@Override
	public boolean accept(short folderId, SyncItem oldEntry, SyncItem newEntry, SyncItem[] newEntries,boolean testResendingAll) {
		boolean retVal = false;
		// Old type 1 with new type 1 always merges. Old type 1 with new type 2 merges only when
		// the old entry carries item data; without data, the next branch builds an item with no
		// data.
		if (oldEntry.getUpdateType() == 1 && newEntry.getUpdateType() == 1 ||
			((oldEntry.getUpdateType() == 1 && newEntry.getUpdateType() == 2 &&
			  oldEntry.getItemData() != null))) {
			newEntries[0] = merge(oldEntry, newEntry);
			newEntries[0].setUpdateType(oldEntry.getUpdateType());
			retVal = true;
		} else if (oldEntry.getUpdateType() == 1 && newEntry.getUpdateType() == 2) {
			SyncItem newOld = new SyncItem(newEntry.getParentFolderId(), newEntry.getId(), newEntry.getLocalChangeCount(), newEntry.getRemoteChangeCount(), newEntry.getDataType());
			newOld.setUpdateType(oldEntry.getUpdateType());
			newEntries[0] = newOld;
			retVal = true;
		} else if (!testResendingAll && 
					oldEntry.getUpdateType() == 1 && 
					(newEntry.getUpdateType() == 3 || 
					 newEntry.getUpdateType() == 6)) {
			retVal = false;
		} else if (oldEntry.getUpdateType() == 2 && newEntry.getUpdateType() == 2) {
			newEntries[0] = merge(oldEntry, newEntry);
			retVal = true;
		} else if (!testResendingAll && 
					oldEntry.getUpdateType() == 2 && 
					(newEntry.getUpdateType() == 3 || 
					 newEntry.getUpdateType() == 6)) {
			retVal = false;
		} else if ((oldEntry.getUpdateType() == 3 || oldEntry.getUpdateType() == 6) && 
				   (newEntry.getUpdateType() == 3 || newEntry.getUpdateType() == 6) ) {
			SyncItem newOld = new SyncItem(newEntry.getParentFolderId(), newEntry.getId(), newEntry.getLocalChangeCount(), newEntry.getRemoteChangeCount(), newEntry.getDataType());
			// Any pair of types 3 and 6 becomes one type 3 item carrying the new entry's ids and
			// counts but no data.
			newOld.setUpdateType(3);
			newEntries[0] = newOld;
			retVal = true;
		} else if (testResendingAll){	
			newEntries[0]=merge(oldEntry,newEntry);
			retVal = true;	
		} else {
			LOG.error("Update type " + oldEntry.getUpdateType() + " unknown.");
			retVal = false;
		}
		
		/* keep the higher local change count and the lower effective change count of both entries */
		if (newEntries[0] != null && oldEntry != null) {
			// Runs whenever newEntries[0] is non-null, even after a false branch if the caller had
			// already filled it. Example: an old local count of 5 against a result of 3 gives 5,
			// and an old effective count of 2 against 4 sets the local change count start to 2.
			if (oldEntry.getLocalChangeCount() > newEntries[0].getLocalChangeCount()) {
				newEntries[0].setLocalChangeCount( oldEntry.getLocalChangeCount() );
			}
			if (oldEntry.getEffectiveChangeCount() < newEntries[0].getEffectiveChangeCount()) {
				newEntries[0].setLocalChangeCountStart( oldEntry.getEffectiveChangeCount() );										
			}
		}
		
		return retVal;		
	}
}
