/*
 * On click, saves to the activity's stored dialog path and name, with true as the final argument,
 * and then dismisses the dialog registered under id 21.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class ConfirmSelectionListener implements DialogInterface.OnClickListener {
    
    final FileBrowserActivity activity;
    
    ConfirmSelectionListener(final FileBrowserActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(final DialogInterface dialog, final int which) {
        activity.saveFile(activity.dialogPath, activity.dialogName, true);
        activity.dismissDialog(21);
    }
    
}
