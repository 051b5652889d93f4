/*
 * Switches the outgoing port between 25 and 465 as the SSL box toggles, but only when the field
 * still holds the other default. For example, checking the box with 587 entered leaves 587.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;
import android.widget.EditText;

class SslPortToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ProvOther activity;
    final EditText portField;

    SslPortToggleListener(ProvOther activity, EditText portField) {
        this.activity = activity;
        this.portField = portField;
    }


    @Override
    public void onCheckedChanged(CompoundButton p1, boolean p2) {
        if (p2 && portField.getText().toString().equals("25")) {
            portField.setText("465");
        } else if (!p2 && portField.getText().toString().equals("465")) {
            portField.setText("25");
        }
    }
}
