/*
 * Shows a title and message alert with an OK button. When called on this handler's looper thread,
 * it builds the dialog directly. On any other thread, it posts a ShowDialogTask, so the dialog is
 * always created on the handler's thread.
 */
package com.pelvitec.Z7.service2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.pelvitec.Z7.R;

public class ErrorDialogHandler extends Handler{
	final Context context;

	/**
	 * The implicit Handler() constructor binds this handler to the looper of the constructing
	 * thread, which must have one.
	 */
	public ErrorDialogHandler(Context context) {
		this.context = context;
	}

	/**
	 * Both ids are resolved to strings on the calling thread before the dialog work is handed off.
	 */
	public void showResourceDialog(int titleId, int messageId) {
		Resources res = context.getResources();
		String title = res.getString(titleId);
		String message = res.getString(messageId);

		showDialog(title, message);
	}

	public void showDialog(CharSequence title, CharSequence message) {
		if (Looper.myLooper() == getLooper()) {
			new AlertDialog.Builder(context).setTitle(title).setMessage(
					message).setPositiveButton(R.string.button_ok, null).show();
		} else {
			post(new ShowDialogTask(this, title, message));
		}
	}

	public void showServiceNotBoundError() {
		showResourceDialog(R.string.error_service_not_bound_title,
				R.string.error_service_not_bound);
	}
}
