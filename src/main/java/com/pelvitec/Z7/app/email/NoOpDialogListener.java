/*
 * Dialog button handler that ignores both the click and which button was pressed.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final EmailViewerBase viewer;

    NoOpDialogListener(EmailViewerBase viewer) {
        this.viewer = viewer;
    }

    public void onClick(DialogInterface dialog, int which) {
        // An empty NO-OP
    }
}
