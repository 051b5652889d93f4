/*
 * Continues with the staged account by calling proceedWithStagedAccount on any click of the view
 * it is attached to.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;

class StagedPrimaryClickListener implements View.OnClickListener{
    final ProvStaged activity;

    StagedPrimaryClickListener(ProvStaged activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.proceedWithStagedAccount();
    }
}
