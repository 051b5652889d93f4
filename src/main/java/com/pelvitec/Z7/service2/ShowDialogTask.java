/*
 * Shows the alert for ErrorDialogHandler once posted to its thread. It uses the owner's context
 * and an OK button whose null listener only dismisses the dialog.
 */
package com.pelvitec.Z7.service2;

import android.app.AlertDialog;

import com.pelvitec.Z7.R;

class ShowDialogTask implements Runnable {
	ShowDialogTask(ErrorDialogHandler owner, CharSequence title,
			CharSequence message) {
		this.owner = owner;
		this.title = title;
		this.message = message;
	}

	final ErrorDialogHandler owner;

	final CharSequence title;

	final CharSequence message;

	@Override
	public void run() {
		new AlertDialog.Builder(owner.context).setTitle(title).setMessage(
				message).setPositiveButton(R.string.button_ok, null).show();
	}

}
