/*
 * Handles the boolean reply to an account connect request by stopping that row's spinner when the
 * request fails.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.service2.ResultCallback;

class BooleanResultCallback implements ResultCallback {
    final ImHomeActivity$AccountsImHomeAdapter adapter;
    final StatusSpinner account;

    BooleanResultCallback(ImHomeActivity$AccountsImHomeAdapter adapter, StatusSpinner b1) {
        super();
        this.adapter = adapter;
        this.account = b1;
    }

    @Override
    public void onResult(Object obj) {
        onConnectResult((Boolean) obj);
    }

    public void onConnectResult(Boolean status) {
        // On true the spinner keeps running. The result must be a non-null Boolean so it can be
        // unboxed.
        if(!status.booleanValue()) {
            this.account.stopSpinner();
        }
    }
}
