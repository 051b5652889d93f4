/*
 * Click handler that asks the app for the IM API through a secondary listener.
 * AddContactResultCallback then sends the invites.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;

class AddContactClickListener implements View.OnClickListener {
    final AddContactActivity activity;

    AddContactClickListener(AddContactActivity addContactActivity) {
        this.activity = addContactActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.app.addSecondaryListener(this.activity.helper, new AddContactResultCallback(this));
    }
}
