package com.pelvitec.Z7.app.im;

import android.content.Intent;
import android.view.View;

import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.service2.RemoteResultCallback;

/**
 * Add account on the IM home: once the service is ready, the set-up starts for IM connectors
 * (filter 2); its result (request 8) comes back to the home screen.
 */
class ImAddAccountListener implements View.OnClickListener, RemoteResultCallback {
    final ImHomeActivity activity;

    ImAddAccountListener(ImHomeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.ensureAccountReady(activity.handler2, this, 0);
    }

    public void onResult(Object service) {
        Intent intent = new Intent(activity, Provisioning.class);
        intent.putExtra("isFirst", true);
        intent.putExtra("filter", 2);
        activity.startActivityForResult(intent, 8);
    }
}
