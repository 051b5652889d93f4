/*
 * On dismiss, removes the pause dialog from the activity's managed dialogs, so the next showDialog
 * builds it again through onCreateDialog.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

import com.pelvitec.Z7.R;

class PauseDialogDismissListener implements DialogInterface.OnDismissListener {

    final EmailHomeActivity activity;

    PauseDialogDismissListener(EmailHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.removeDialog(R.id.account_menu_pause);
    }

}
