/*
 * On a dialog click, shows the pocket entry warning unless the text view holds exactly "email". A
 * null text also triggers the warning.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;
import android.widget.TextView;

class PasswordEntryClickListener implements DialogInterface.OnClickListener {
    
    final AppLockPasswordEntry entry;
    final TextView view;
    
    PasswordEntryClickListener(AppLockPasswordEntry entry, TextView view) {
        this.entry = entry;
        this.view = view;
    }
    
    public void onClick(DialogInterface dialog, int which) {
        // The comparison is case-sensitive, so "Email" still warns.
        if (view.getText() == null || !view.getText().toString().equals("email")) {
            entry.showPocketEntryWarning();
        }
    }

}
