/*
 * Dialog button handler that only dismisses the dialog it was clicked in, whichever button was
 * pressed.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final EmailViewerBase viewer;

    DismissDialogListener(EmailViewerBase viewer) {
        this.viewer = viewer;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
