/*
 * A callback that receives a remote service object and may throw RemoteException.
 */
package com.pelvitec.Z7.service2;

public interface RemoteResultCallback {
	void onResult(Object remoteObject) throws android.os.RemoteException;
}
