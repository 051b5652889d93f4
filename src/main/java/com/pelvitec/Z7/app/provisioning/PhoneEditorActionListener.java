/*
 * Lets the keyboard's Next action on the phone field advance to connectors, as the done button
 * does. Returning false also leaves every action, Next included, to default handling.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class PhoneEditorActionListener implements TextView.OnEditorActionListener {
    final ProvPhone activity;

    PhoneEditorActionListener(ProvPhone activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView p1, int p2, KeyEvent p3) {
        if (p2 == EditorInfo.IME_ACTION_NEXT) { 
            activity.proceedToConnectors();
        }

        return false;
    }
}
