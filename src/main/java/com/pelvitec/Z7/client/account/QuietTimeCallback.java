/*
 * Refreshes the app-wide client controller each time the push-window tracker reports a quiet-time
 * change.
 */
package com.pelvitec.Z7.client.account;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.client.quiettime.QuietTimeListener;

class QuietTimeCallback implements QuietTimeListener {
    final ClientAccount owner;

    QuietTimeCallback(ClientAccount owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        final Z7App app = Z7App.getInstance();
        app.getClientController().refresh();
    }
}
