/*
 * Dialog button listener that launches ProvSubscriptionRenewal from the editor for a result with
 * request code 6. The result returns to the editor, whatever button index was passed.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;

/**
 * Starts the subscription renewal
 * 
 *
 */
class SubscriptionRenewalListener implements DialogInterface.OnClickListener {

	final EmailEditor editor;

	SubscriptionRenewalListener(EmailEditor editor) {
		this.editor = editor;
	}

	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(editor, ProvSubscriptionRenewal.class);
		editor.startActivityForResult(intent, 6);
	}

}
