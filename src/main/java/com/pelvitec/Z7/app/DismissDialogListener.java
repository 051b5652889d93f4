/*
 * Dismisses the dialog that delivered the click, whichever button was pressed, so it can serve as
 * the handler for any button.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    
    final AbstractHomeActivity activity;
    
    DismissDialogListener(final AbstractHomeActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
    
}
