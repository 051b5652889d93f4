/*
 * Dialog button handler that simply finishes NewChatActivity, whichever button was pressed. No
 * result is set, so a waiting caller receives RESULT_CANCELED.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {
    final NewChatActivity activity;

    FinishActivityListener(NewChatActivity newChatActivity) {
        this.activity = newChatActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
