package com.pelvitec.Z7.app.email;

import android.view.View;

/**
 * Asks for confirmation before discarding the message being edited
 * 
 *
 */
class EmailEditorActionListener implements
		android.view.View.OnClickListener {

	final EmailEditor editor;

	EmailEditorActionListener(EmailEditor editor) {
		this.editor = editor;
	}

	/**
	 * Delegates to the editor, which asks before throwing the message away.
	 */
	public void onClick(View v) {
		editor.confirmDiscard();
	}

}
