package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;

/**
 * Accept is possible only while the "I have read it" box is checked.
 */
class DisclaimerCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ProvWebDisclaimer activity;

    DisclaimerCheckListener(ProvWebDisclaimer activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.acceptButton.setEnabled(isChecked);
    }
}
