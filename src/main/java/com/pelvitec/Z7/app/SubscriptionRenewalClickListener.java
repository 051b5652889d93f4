/*
 * Button handler that opens the ProvSubscriptionRenewal screen on top of the given activity. The
 * dialog itself is neither cancelled nor dismissed here.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;

final class SubscriptionRenewalClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    SubscriptionRenewalClickListener(Activity activity1) {
        activity = activity1;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        Intent intent = new Intent(activity, ProvSubscriptionRenewal.class);
        activity.startActivity(intent);
    }
}
