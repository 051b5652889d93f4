/*
 * Handles both buttons of the new-file prompt. Cancel dismisses the dialog. Any other button saves
 * the typed name in the current folder and dismisses dialog 19.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.pelvitec.Z7.R;

class NewFileDialogListener implements View.OnClickListener {

	final FileBrowserActivity activity;
	/**
	 * Assigned by the caller after construction. onClick dereferences it, so it must be set before
	 * any click.
	 */
	Dialog dialog;

	NewFileDialogListener(final FileBrowserActivity activity) {
		this.activity = activity;
	}

	public void onClick(final View v) {
		if ( v.getId() == R.id.cancel_button ) {

			dialog.dismiss();

		} else {

			final EditText text = (EditText) dialog
					.findViewById( R.id.text_input );
			final String filename = text.getText().toString();

			activity.saveFile(activity.currentFolder.getAbsolutePath(),
					filename, false);
			activity.dismissDialog(19);

		}
	}

}
