/*
 * Ignores every dialog click, so the alert's own dismissal is the only effect.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
	
	final FolderList folderList;
	
	
	NoOpDialogListener(final FolderList folderList) {
		this.folderList = folderList;
	}

	public void onClick(final DialogInterface dialog, final int which) {
	}

}
