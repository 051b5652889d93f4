/*
 * Forwards connection events to a delegate ServiceConnection. On disconnect, it first clears the
 * owning Z7ServiceConnector's bound flag.
 */
package com.pelvitec.Z7.service2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ConnectorListener implements ServiceConnection {
	final Z7ServiceConnector connector;

	ConnectorListener(Z7ServiceConnector connector,
            ServiceConnection delegate) {
		this.connector = connector;
        this.delegate = delegate;
	}
    private ServiceConnection delegate;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        delegate.onServiceConnected(name, service);
	}

    @Override
    public void onServiceDisconnected(ComponentName name) {
		// Clearing bound lets the next startServiceIfNeeded call start the service again.
		connector.bound = false;
		delegate.onServiceDisconnected(name);
	}

}
