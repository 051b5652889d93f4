/*
 * Forwards a contact's visibility flag for the owner's account to the remote service's setNotify
 * once the service is bound. Nothing catches the RemoteException here, so it propagates out of
 * onResult to the service holder. No caller callback exists to report a result.
 */
package com.pelvitec.Z7.a.im;

import android.os.RemoteException;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class SetContactVisibleCallback implements RemoteResultCallback {
    final InstantMessagingServiceImpl owner;
    final String                     contactId;
    final boolean                    visible;

    SetContactVisibleCallback(InstantMessagingServiceImpl owner, String contactId, boolean visible) {
        this.owner = owner;
        this.contactId = contactId;
        this.visible = visible;
    }

    @Override
    public void onResult(Object service) throws RemoteException {
        applyVisible((InstantMessagingApi) service);
    }

    // @formatter:off

    public void applyVisible(InstantMessagingApi service) throws RemoteException {
        service.setNotify(owner.accountId, contactId, visible);
    }
    // @formatter:on
}
