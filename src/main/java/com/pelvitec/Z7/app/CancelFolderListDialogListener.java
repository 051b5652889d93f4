/*
 * On click, cancels the dialog and then finishes the folder list activity, so leaving the dialog
 * also leaves the screen.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.view.View;

class CancelFolderListDialogListener implements View.OnClickListener {
	
	final FolderList folderList;
	final Dialog dialog;

	CancelFolderListDialogListener(final FolderList folderList, final Dialog dialog) {
		this.folderList = folderList;
		this.dialog = dialog;
	}

	public void onClick(final View v) {

		dialog.cancel();
		folderList.finish();
	}

}
