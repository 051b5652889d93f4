/*
 * OK-button listener for the remove-account dialog. It starts a RemoveAccountTask that carries
 * this listener and the dialog.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class RemoveAccountClickListener implements DialogInterface.OnClickListener {

	final RemoveAccountDialogCallback parent;

	RemoveAccountClickListener(RemoveAccountDialogCallback parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new RemoveAccountTask(this, dialog).execute();
	}
}
