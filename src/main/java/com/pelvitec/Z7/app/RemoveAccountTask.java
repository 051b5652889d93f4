/*
 * Registers a RemoveAccountRemoteCallback with the home activity's app on a background thread,
 * then dismisses the confirmation dialog on the UI thread.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class RemoveAccountTask extends AsyncTask {

	final RemoveAccountClickListener parent;
	final DialogInterface dialog;

	RemoveAccountTask(RemoveAccountClickListener parent, DialogInterface dialog) {
		this.parent = parent;
		this.dialog = dialog;
	}

	@Override
	protected Object doInBackground(Object... params) {
		parent.parent.activity.app.addPrimaryListener(parent.parent.activity.handler2,
				new RemoveAccountRemoteCallback(this));
		// Returns the params array unchanged, and onPostExecute does not read it.
		return params;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractHomeActivity", "remove account done.");
		}
		// Runs after addPrimaryListener has returned in the background.
		dialog.dismiss();
	}
}
