/*
 * When BUTTON1 is pressed, records the selected folder's checked state in syncChanges under its
 * folder id. Every other button leaves the map untouched.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class SaveFolderPreferenceListener implements DialogInterface.OnClickListener {
	
	final FolderList folderList;
	
	
	SaveFolderPreferenceListener(final FolderList folderList) {
		this.folderList = folderList;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case DialogInterface.BUTTON1:
				folderList.syncChanges.put(folderList.selectedFolder.folderId, folderList.selectedFolder.checked);
				break;
			
			
			default:
				break;
		}
	}

}
