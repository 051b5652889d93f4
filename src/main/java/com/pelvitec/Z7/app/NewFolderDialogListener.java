/*
 * Handles the buttons of the new-folder prompt. Cancel dismisses the dialog. The other button
 * trims the typed name, builds a path under the current folder and creates it along with any
 * missing parents. On success it reloads the folder and closes dialog 20; if the path already
 * exists or creation fails, it shows a toast instead.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;

import java.io.File;
import java.util.logging.Level;

class NewFolderDialogListener implements View.OnClickListener {

	final FileBrowserActivity activity;
	Dialog dialog;

	NewFolderDialogListener(final FileBrowserActivity activity) {
		this.activity = activity;
	}

	public void onClick(final View v) {
		if ( v.getId() == R.id.cancel_button ) {

			dialog.dismiss();

		} else {

			final EditText text = (EditText) dialog
					.findViewById( R.id.text_input );
			final String dirName = text.getText().toString().trim();

			if ( Z7Logger.isLoggable( Level.FINE ) ) {
				Z7Logger.log( Level.FINE, "FileBrowserActivity", "Creating folder '"
						+ dirName + "' to "
						+ activity.currentFolder.getAbsolutePath() );
			}

			final File newFile = new File( activity.currentFolder
					.getAbsoluteFile()
					+ File.separator + dirName );
			// An existing path, whether a file or a folder, is reported separately because mkdirs
			// would simply return false for it.
			if ( newFile.exists() ) {

				Toast.makeText( activity,
						R.string.new_folder_already_exists, 3 )
						.show();

			} else if ( newFile.mkdirs() ) {

				// Navigating to the same folder rebuilds the listing, so the new folder appears.
				activity.navigateTo(activity.currentFolder);

				activity.dismissDialog(20);

			} else {

				Toast.makeText( activity,
						R.string.new_folder_creation_failed, 3 )
						.show();

			}

		}
	}

}
