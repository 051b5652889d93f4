package com.pelvitec.preferences.common;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback interface through which the Z7 service reports back to its clients.
 */
public interface Z7ServiceCallbackListener extends IInterface {

	/**
	 * Receives a nullable bundle; the stub passes null when the sender set the presence flag to 0.
	 */
	public void onStatus(Bundle result) throws RemoteException;

	public void onCallback2(Z7ServiceCallback cb) throws RemoteException;
}
