/*
 * Contract for binding a ServiceConnection and converting the returned binder into a service
 * interface.
 */
package com.pelvitec.Z7.service2;

import android.content.ServiceConnection;
import android.os.IBinder;

public interface ServiceConnector {
	void bind(ServiceConnection connection);

	Object asInterface(IBinder service);
}
