/*
 * Handles the OK button of the invalid-password alert by doing nothing, so the alert just closes
 * and the password form stays open.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class InvalidPasswordDialogListener implements DialogInterface.OnClickListener {
    
    final PasswordSelectionClickListener listener;
    
    InvalidPasswordDialogListener(final PasswordSelectionClickListener listener) {
        this.listener = listener;
    }
    
    public void onClick(final DialogInterface dialog, final int which) {}
    
}
