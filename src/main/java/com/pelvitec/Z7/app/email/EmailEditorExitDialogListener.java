/*
 * Closes the editor through finish for any dialog button wired to it, whatever button index
 * arrives.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

/**
 * Exits the editor
 * 
 *
 */
class EmailEditorExitDialogListener implements DialogInterface.OnClickListener {

	final EmailEditor editor;

	EmailEditorExitDialogListener(EmailEditor editor) {
		this.editor = editor;
	}
	public void onClick(DialogInterface dialog, int which) {
		editor.finish();
	}

}
