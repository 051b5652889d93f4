/*
 * Dialog button handler that launches the ProvSubscriptionRenewal screen for a result. The reply
 * returns to NewChatActivity's onActivityResult with request code 2.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;

class SubscriptionRenewalListener implements DialogInterface.OnClickListener {
    final NewChatActivity activity;

    SubscriptionRenewalListener(NewChatActivity newChatActivity) {
        this.activity = newChatActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.startActivityForResult(new Intent(this.activity, ProvSubscriptionRenewal.class), 2);
    }
}
