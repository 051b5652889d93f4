/*
 * Declares a filter callback for a category and sync items.
 */
package com.pelvitec.sync2;

public interface EntryFilter {
	
	public boolean accept(short category, SyncItem filter, SyncItem in, SyncItem[] out, boolean isOutgoing);
		

}
