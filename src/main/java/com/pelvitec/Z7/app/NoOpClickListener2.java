package com.pelvitec.Z7.app;

import android.content.DialogInterface;

/**
 * This listener doesn't do anything.
 */
final class NoOpClickListener2 implements DialogInterface.OnClickListener {
	/**
	 * Used where a dialog button must only close the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
