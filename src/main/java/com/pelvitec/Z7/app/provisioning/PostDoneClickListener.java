/*
 * Finishes the post-provisioning screen through finishWithResult when the done view is clicked,
 * whichever view it was.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;

class PostDoneClickListener implements View.OnClickListener {
    final ProvPost activity;

    PostDoneClickListener(ProvPost activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View p1) {
        activity.finishWithResult();
    }
}
