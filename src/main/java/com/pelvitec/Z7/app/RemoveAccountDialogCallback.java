/*
 * First step of account removal. Once the remote service is available, it shows a confirmation
 * dialog naming the account. The dialog's OK button leads through RemoveAccountClickListener and
 * RemoveAccountTask to unregistering accountId.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;

import com.pelvitec.Z7.R;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class RemoveAccountDialogCallback implements RemoteResultCallback {

	final AbstractHomeActivity activity;
	final String accountName;
	final int accountId;

	RemoveAccountDialogCallback(AbstractHomeActivity activity, String accountName, int accountId) {
		this.activity = activity;
		this.accountName = accountName;
		this.accountId = accountId;
	}

	@Override
	public void onResult(Object result) {
		showRemoveDialog((Z7RemoteService) result);
	}
	
	public void showRemoveDialog(Z7RemoteService service) {
		// Every '{0}' in the string resource is replaced with the account name.
		String message = activity.getString(R.string.settings_remove_account).replace("{0}", accountName);
		// The dialog is built on the home activity's parent. Cancel has no listener, so it only
		// closes the dialog.
		new AlertDialog.Builder(activity.getParent())
				.setIcon(android.R.drawable.ic_menu_delete)
				.setTitle(R.string.menu_item_remove_account)
				.setMessage(message)
				.setPositiveButton(R.string.button_ok, new RemoveAccountClickListener(this))
				.setNegativeButton(R.string.button_cancel, null)
				.create()
				.show();
	}
}
