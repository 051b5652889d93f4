package com.pelvitec.preferences.common;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of the IZ7ServiceCallback binder: parcels each callback in the order
 * Z7ServiceCallbackStub reads it.
 */
class Z7ServiceCallbackProxy implements Z7ServiceCallbackListener {
	private static final String DESCRIPTOR = "com.pelvitec.Z7.common.IZ7ServiceCallback";

	private final IBinder mRemote;

	Z7ServiceCallbackProxy(IBinder remote) {
		mRemote = remote;
	}

	@Override
	public IBinder asBinder() {
		return mRemote;
	}

	@Override
	public void onStatus(Bundle result) throws RemoteException {
		send(Z7ServiceCallbackStub.TRANSACTION_callback, result);
	}

	@Override
	public void onCallback2(Z7ServiceCallback cb) throws RemoteException {
		send(Z7ServiceCallbackStub.TRANSACTION_callback2, cb);
	}

	private void send(int code, android.os.Parcelable arg) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if (arg != null) {
				_data.writeInt(1);
				arg.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(code, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
