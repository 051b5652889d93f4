/*
 * Drives the buttons of the set-password screen. Cancel finishes with a cancelled result. Any
 * other button first checks the current-password field in launch mode 2; on a mismatch it focuses
 * that field and shows an alert. Then the new password and its repeat go to
 * AppLock.validateAndSavePassword. On success the screen finishes with RESULT_OK; on failure the
 * new-password field gets focus again.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelvitec.Z7.R;

class PasswordSelectionClickListener implements View.OnClickListener {
    
    final AppLockPasswordSelection selection;
    
    PasswordSelectionClickListener(final AppLockPasswordSelection selection) {
        this.selection = selection;
    }
    
    public void onClick(final View view) {
        // Buttons are told apart by identity with the cancel button found in the activity. A
        // clicked view that is not a Button makes the cast throw.
        if ((Button) view == (Button) selection.findViewById(R.id.button_cancel)) {
            selection.setResult(Activity.RESULT_CANCELED);
            selection.finish();
        } else {
            // mode 2: the current password must be confirmed first
            if (selection.launchMode == 2) {
                final EditText current = (EditText) selection.findViewById(R.id.current_password);
                if (!AppLock.matchesPassword(current.getText().toString())) {
                    current.requestFocus();
                    
                    final String message = selection.getString(R.string.lockplugin_error_invalid_current_password);
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(selection);
                    dialog.setIcon(android.R.drawable.ic_dialog_alert)
                          .setMessage(message)
                          .setNeutralButton(R.string.button_ok, new InvalidPasswordDialogListener(this))
                          .create()
                          .show();
                    // Returning here keeps a failed current-password check from reaching the save
                    // step.
                    return;
                }
            }
            
            final String password = ((EditText) selection.findViewById(R.id.password)).getText().toString();
            final String verify = ((EditText) selection.findViewById(R.id.password_repeat)).getText().toString();
            if (AppLock.validateAndSavePassword(selection, password, verify)) {
                selection.setResult(Activity.RESULT_OK);
                selection.finish();
            } else {
                final EditText newPwdField = (EditText) selection.findViewById(R.id.password);
                newPwdField.requestFocus();
            }
        }
    }
    
}
