/*
 * Carries an enabled flag captured when ToggleSenderImpl.setEnabled was called. Once the bound
 * service object arrives, it is cast to Z7RemoteService and the flag is written with
 * setBooleanSetting for the owner's account id. Any RemoteException propagates.
 */
package com.pelvitec.Z7.a.toggle;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class SetEnabledCallback implements RemoteResultCallback {
    final ToggleSenderImpl owner;
    final boolean          enabled;

    SetEnabledCallback(ToggleSenderImpl owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void onResult(Object service) throws RemoteException {
        applyEnabled((Z7RemoteService) service);
    }

    // @formatter:off

    public void applyEnabled(Z7RemoteService service) throws RemoteException {
        service.setBooleanSetting(owner.accountId, enabled);
    }
    // @formatter:on
}
