package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.view.View;

/**
 * The disclaimer is declined: the screen returns RESULT_CANCELED.
 */
class DisclaimerDeclineListener implements View.OnClickListener {
    final ProvWebDisclaimer activity;

    DisclaimerDeclineListener(ProvWebDisclaimer activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
