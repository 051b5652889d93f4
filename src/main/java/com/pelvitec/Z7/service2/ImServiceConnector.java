/*
 * Binds to the instant-messaging service in this app's own package and turns the returned binder
 * into an InstantMessagingApi. Before each bind, it asks the shared Z7ServiceConnector to start
 * the main service if that service is not bound.
 */
package com.pelvitec.Z7.service2;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.common.im.InstantMessagingApiStub;

public class ImServiceConnector implements ServiceConnector {
	private final Intent intent = new Intent("com.pelvitec.Z7.service.im.IZ7DeviceInstantMessagingAPI");

	private final Context context;
    private final Z7ServiceConnector connector;

	public ImServiceConnector(Context context, Z7ServiceConnector connector) {
		this.context = context;
        this.connector = connector;
		// Limiting the intent to this package makes the action resolve only to a service inside
		// the app.
		intent.setPackage(context.getPackageName());
	}

	@Override
	public InstantMessagingApi asInterface(IBinder service) {
		return InstantMessagingApiStub.asInterface(service);
	}

	@Override
	public void bind(ServiceConnection connection) {
        connector.startServiceIfNeeded();
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
}
