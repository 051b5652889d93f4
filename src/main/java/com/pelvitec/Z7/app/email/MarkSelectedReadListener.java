/*
 * Marks the list's selected emails as read from a click. The selected ids are taken first, then
 * the selection is cleared and the footer updated. markReadUnread then runs with true on the ids
 * captured at the start.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

import com.pelvitec.preferences.common.Z7EmailId;

class MarkSelectedReadListener implements View.OnClickListener {
    final EmailListActivity activity;

    MarkSelectedReadListener(EmailListActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Z7EmailId[] ids = activity.adapter.getSelectedIds();
        activity.adapter.clearSelection();
        activity.updateMultiselectFooter();
        activity.markReadUnread(ids, true);
    }
}
