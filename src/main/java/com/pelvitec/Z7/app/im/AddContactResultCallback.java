/*
 * Receives the IM API requested by AddContactClickListener and hands it to the activity's
 * sendInvites.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class AddContactResultCallback implements RemoteResultCallback {
    final AddContactClickListener parent;

    AddContactResultCallback(AddContactClickListener addContactClickListener) {
        this.parent = addContactClickListener;
    }

    @Override
    public void onResult(Object o) {
        // The result must be an InstantMessagingApi; any other type fails the cast.
        onReady((InstantMessagingApi) o);
    }

    public void onReady(InstantMessagingApi im) {
        this.parent.activity.sendInvites(im);
    }
}
