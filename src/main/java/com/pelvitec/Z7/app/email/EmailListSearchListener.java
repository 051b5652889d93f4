package com.pelvitec.Z7.app.email;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Runs the email list search when the filter field's action key or ENTER is pressed.
 */
class EmailListSearchListener implements TextView.OnEditorActionListener {
    final EmailListActivity activity;

    EmailListSearchListener(EmailListActivity activity) {
        this.activity = activity;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        activity.search(v.getText().toString());
        return true;
    }
}
