/*
 * Gives an EAS session its connection settings and HTTP connector. The connector is a single
 * Apache HTTP transport created when the factory is built. The settings object is an
 * AndroidHostAuth created on the first request and returned on every later one, so values written
 * to it persist. Neither object is guarded by a lock.
 */
package com.pelvitec.Z7.service.eassync;

import android.content.Context;

import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.eas.http.EasConnector;
import com.pelvitec.eas.http.EasConnectorContext;
import com.pelvitec.transport.apache.ApacheHttpTransport;

public class EasClientFactory implements EasConnectorContext {

    private Context context;

    private ActiveSyncConnectionInfo hostAuth;

    private EasConnector deviceSettings;
    
    public EasClientFactory(Context context) {
      this.context = context;
  
      deviceSettings = new ApacheHttpTransport();
    }

    @Override
    public ActiveSyncConnectionInfo getSettings() {
        if (hostAuth == null) {
            hostAuth = new AndroidHostAuth(context);
        }

        return hostAuth;
    }

    @Override
    public EasConnector getConnector() {
        return deviceSettings;
    }
}
