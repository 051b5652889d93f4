package com.pelvitec.Z7.app.provisioning;

import android.view.View;

/**
 * Forwards a done-button click to proceedToConnectors, whichever view was clicked.
 */
class PhoneDoneClickListener implements View.OnClickListener {
    final ProvPhone activity;

    PhoneDoneClickListener(ProvPhone activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View p1) {
        activity.proceedToConnectors();
    }
}
