/*
 * On click, reopens the rename dialog with the activity's stored dialog name and then dismisses
 * the dialog registered under id 21.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    
    final FileBrowserActivity activity;
    
    ConfirmDeleteListener(final FileBrowserActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(final DialogInterface dialog, final int which) {
        activity.showRenameDialog(activity.dialogName);
        activity.dismissDialog(21);
    }
    
}
