/*
 * On a dialog button click, reads the presence chosen in the spinner and a message, passes both to
 * the list view's updatePresence, then hides the keyboard for the dialog's view.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Applies the presence selected in the dialog together with its message
 */
class AddContactDialogListener implements DialogInterface.OnClickListener {
	
	final Spinner accountSpinner;
	final EditText nameField;
	final View dialogView;
	final ContactListView contactListView;
	
	AddContactDialogListener(
			final ContactListView contactListView,
			final Spinner accountSpinner,
			final EditText nameField,
			final View dialogView) {
		this.contactListView = contactListView;
		this.accountSpinner = accountSpinner;
		this.nameField = nameField;
		this.dialogView = dialogView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final PresenceEntry selected =
			(PresenceEntry) accountSpinner.getSelectedItem();
		// The spinner's selected item must be a PresenceEntry; despite its name, username holds
		// that entry's presence id.
		final int username = selected.getPresenceId();
		
		String nameFieldString = "";
		// The field's text is used only while the field is enabled; when it is disabled the
		// current status message is reused, and when that is null an empty string is sent.
		if (nameField.isEnabled()) {
			nameFieldString = nameField.getText().toString();
		} else if (contactListView.getPresence().getStatusMessage() != null) {
			nameFieldString = contactListView.getPresence().getStatusMessage();
		}

		contactListView.updatePresence(username, nameFieldString);
		contactListView.hideKeyboard(dialogView);
	}
}
