/*
 * Swaps the incoming port between plain and SSL defaults when the SSL box toggles: 110 and 995 for
 * POP, 143 and 993 otherwise. Only a port still at the other default changes, so a custom port
 * such as 1110 is left alone.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;
import android.widget.EditText;

class PopSmtpPortToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ProvOther activity;
    final EditText portField;

    PopSmtpPortToggleListener(ProvOther activity, EditText portField) {
        this.activity = activity;
        this.portField = portField;
    }


    @Override
    public void onCheckedChanged(CompoundButton p1, boolean p2) {
        if (p2) {
            // For example, a non-POP account at 143 becomes 993 when checked, and 993 returns to
            // 143 when unchecked.
            if (activity.isPop && portField.getText().toString().equals("110")) {
                portField.setText("995");
            } else if (!activity.isPop && portField.getText().toString().equals("143")) {
                portField.setText("993");
            }
        } else {
            if (activity.isPop && portField.getText().toString().equals("995")) {
                portField.setText("110");
            } else if (!activity.isPop && portField.getText().toString().equals("993")) {
                portField.setText("143");
            }
        }
    }
}
