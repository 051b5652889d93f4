package com.pelvitec.Z7.app.email;

import android.view.View;

/**
 * Just exits the editor, saving it as a draft
 * 
 *
 */
class EmailEditorCloseListener implements
		android.view.View.OnClickListener {

	final EmailEditor editor;

	EmailEditorCloseListener(EmailEditor editor) {
		this.editor = editor;
	}

	/**
	 * The flag is set before finish so the draft save sees it.
	 */
	public void onClick(View v) {
		editor.saveAsDraft = true;
		editor.finish();
	}

}
