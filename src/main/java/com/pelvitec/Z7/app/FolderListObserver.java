/*
 * On any change to the observed folder content, reloads the folder list and removes dialog 22 once
 * at least one folder row exists.
 */
package com.pelvitec.Z7.app;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class FolderListObserver extends ContentObserver {

	final FolderList folderList;
	
	
	FolderListObserver(final FolderList folderList, final Handler handler) {
		super(handler);
		this.folderList = folderList;
	}

	@Override
	public void onChange(final boolean selfChange) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "FolderList",
					"Folders changed!");
		}
		
		folderList.loadFolders();
		// If loading leaves no rows, the dialog stays up until a later change brings some.
		if ( folderList.folderRows.size() != 0 )
			folderList.removeDialog( 22 );
	}

}
