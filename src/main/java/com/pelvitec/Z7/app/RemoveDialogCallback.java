package com.pelvitec.Z7.app;

import android.app.Activity;

import com.pelvitec.Z7.service2.ResultCallback;

/**
 * Removes a managed dialog of an activity when the result arrives.
 */
final class RemoveDialogCallback implements ResultCallback {

    /**
     * The activity whose managed dialog is removed and the id of that dialog, both fixed at
     * construction.
     */
    final Activity activity;
    final int dialogId;

    /**
     * Creates a new instance of this class
     * 
     * @param activity Activity that holds a dialog
     * @param dialogId ID of the dialog to be removed
     */
    RemoveDialogCallback(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public void onResult(Object result) {
        // The result must be null or a Void. Any other object makes this cast throw
        // ClassCastException.
        dismissDialog((Void) result);
    }

    public void dismissDialog(Void dummy) {
        // removeDialog dismisses the dialog and discards it, so the next show with this id builds
        // it again.
        activity.removeDialog(dialogId);
    }
}
