/*
 * Handles a toggle refresh. When the bound service object arrives, it is cast to Z7RemoteService
 * and stopAccount is called with the owning ToggleSenderImpl's account id. Any RemoteException
 * propagates to the caller.
 */
package com.pelvitec.Z7.a.toggle;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class RefreshCallback implements RemoteResultCallback {
    final ToggleSenderImpl owner;

    RefreshCallback(ToggleSenderImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object service) throws RemoteException {
        applyRefresh((Z7RemoteService) service);
    }

    // @formatter:off

    public void applyRefresh(Z7RemoteService service) throws RemoteException {
        service.stopAccount(owner.accountId);
    }
    // @formatter:on
}
