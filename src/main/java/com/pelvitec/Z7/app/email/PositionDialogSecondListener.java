/*
 * Dialog button handler that passes the position fixed at construction to
 * viewer.applySecondPosition, ignoring which button was pressed.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class PositionDialogSecondListener implements DialogInterface.OnClickListener {
    final EmailViewer viewer;
    final int position;

    PositionDialogSecondListener(EmailViewer viewer, int position) {
        this.viewer = viewer;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        viewer.applySecondPosition(position);
    }
}
