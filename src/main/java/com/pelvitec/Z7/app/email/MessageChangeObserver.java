/*
 * watchMessage clears any earlier watch, shows a wait dialog with no title and a hidden cancel
 * button, and queries the email's folder_id. onChange then requeries that cursor. stopWatching
 * releases the cursor, requeries viewer.messageCursor, rechecks the message through
 * isMessageInCursor and dismisses the dialog. Change events are delivered through viewer.handler7.
 */
package com.pelvitec.Z7.app.email;

import android.app.Dialog;
import android.database.ContentObserver;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.provider.EmailsContract;

/**
 * Observe a message's folder while a wait dialog is shown. Watching stops when the message
 * changes folder or is gone.
 */
class MessageChangeObserver extends ContentObserver {
    private Cursor cursor;
    private Dialog waitDialog;
    final EmailViewerBase viewer;

    public MessageChangeObserver(EmailViewerBase viewer) {
        super(viewer.handler7);
        this.viewer = viewer;
    }

    public void watchMessage(long msgId) {
        stopWatching();

        // stopWatching above has just set waitDialog to null, so each call builds and shows a new
        // dialog.
        if (waitDialog == null) {
            waitDialog = new Dialog(viewer, R.style.Z7_Theme_TransParentDialog);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setContentView(R.layout.dialog_wait);
            View cancel = waitDialog.findViewById(R.id.cancel_button);
            cancel.setVisibility(View.GONE);
            TextView title = (TextView) waitDialog.findViewById(R.id.message);
            title.setText(R.string.prov_one_moment);
            waitDialog.show();
        }

        cursor = viewer.managedQuery(EmailsContract.EMAILS_URI, new String[] {"folder_id"}, "_id=?",
                new String[] {Long.toString(msgId)}, null);
        // An empty result registers no observer, so the dialog stays up until stopWatching is
        // called from elsewhere.
        if (cursor.getCount() != 0) {
            cursor.registerContentObserver(this);
        }
    }

    public boolean isWaiting() {
        return waitDialog != null;
    }

    public void stopWatching() {
        if (cursor != null) {
            cursor.unregisterContentObserver(this);
            cursor.close();
            cursor = null;
        }

        // This runs on every call, including the one at the start of watchMessage, so
        // viewer.messageCursor must not be null here.
        viewer.messageCursor.requery();
        viewer.isMessageInCursor();

        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        if (cursor != null) {
            cursor.requery();
            if (cursor.moveToFirst()) {
                // Column 0 is folder_id, the only projected column. Example: with viewer.folderId
                // 4, a row now holding 9 ends the watch, while a row still holding 4 keeps it.
                if (cursor.getInt(0) != viewer.folderId) {
                    stopWatching();
                }
            } else {
                stopWatching();
            }
        }
        super.onChange(selfChange);
    }
}
