/*
 * Opens the login screen for the staged account through openLoginForStaged on any click of its
 * view.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;

class StagedSecondaryClickListener implements View.OnClickListener{
    final ProvStaged activity;

    StagedSecondaryClickListener(ProvStaged activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openLoginForStaged();
    }
}
