/*
 * Starts and binds the main Z7 service in this app's package and converts its binder to
 * Z7RemoteService. The bound flag is set after each bind and cleared by ConnectorListener on
 * disconnect. It lets startServiceIfNeeded skip startService while a binding exists.
 */
package com.pelvitec.Z7.service2;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.preferences.common.Z7ServiceStub;

public class Z7ServiceConnector implements ServiceConnector {
	private final Context context;

	private final Intent intent = new Intent("com.pelvitec.Z7.service.IZ7Service");

	public Z7ServiceConnector(Context context) {
		this.context = context;
		intent.setPackage(context.getPackageName());
	}

	@Override
	public Z7RemoteService asInterface(IBinder service) {
		return Z7ServiceStub.asInterface(service);
	}

	boolean bound = false;

	@Override
	public void bind(ServiceConnection connection) {
		startServiceIfNeeded();
		// The caller's connection is wrapped so that a disconnect also resets bound.
		context.bindService(intent, new ConnectorListener(this,
				connection), Context.BIND_AUTO_CREATE);
		bound = true;
	}

	void startServiceIfNeeded() {
		// When bound is already true, no start request is made; only the bind follows.
		if (!bound) {
			context.startService(intent);
		}
	}
}
