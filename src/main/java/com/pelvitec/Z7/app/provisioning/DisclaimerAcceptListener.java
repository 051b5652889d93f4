package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.view.View;

import com.pelvitec.Z7.logging.UnsharedCommon;

/**
 * The disclaimer is accepted: that is remembered and the screen returns RESULT_OK.
 */
class DisclaimerAcceptListener implements View.OnClickListener {
    final ProvWebDisclaimer activity;

    DisclaimerAcceptListener(ProvWebDisclaimer activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        UnsharedCommon.getDefaultPrefs().edit().putBoolean("subscription_disclaimer_accepted", true).commit();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
