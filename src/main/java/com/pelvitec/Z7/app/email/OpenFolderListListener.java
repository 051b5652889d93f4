/*
 * Dialog button handler that opens the FolderList screen for the viewer's account with
 * settings_mode set to 1. This happens whichever button was pressed, and the dialog is not
 * dismissed here.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.FolderList;

class OpenFolderListListener implements DialogInterface.OnClickListener {
    final EmailViewerBase viewer;

    OpenFolderListListener(EmailViewerBase viewer) {
        this.viewer = viewer;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(viewer, FolderList.class);
        i.putExtra("account_id", viewer.accountId);
        i.putExtra("settings_mode", 1);
        viewer.startActivity(i);
    }
}
