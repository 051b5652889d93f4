/*
 * Callback for ImUrlActivity's IM API request. Once the API arrives, it tells the activity to
 * continue via onImReady without passing the API on.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class ImUrlResultCallback implements RemoteResultCallback {
    final ImUrlActivity activity;

    ImUrlResultCallback(ImUrlActivity imUrlActivity) {
        this.activity = imUrlActivity;
    }

    @Override
    public void onResult(Object o) {
        onReady((InstantMessagingApi) o);
    }

    public void onReady(InstantMessagingApi im) {
        this.activity.onImReady();
    }
}
