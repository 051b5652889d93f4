/*
 * Sends the message being edited by calling the editor's send method on each click.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

/**
 * Email sending listener
 * 
 *
 */
class EmailEditorButtonListener implements android.view.View.OnClickListener {

	final EmailEditor editor;

	EmailEditorButtonListener(EmailEditor editor) {
		this.editor = editor;
	}

	public void onClick(View v) {
		editor.send();
	}

}
