package com.pelvitec.preferences.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub that dispatches incoming IZ7ServiceCallback transactions to a Z7ServiceCallbackListener.
 * 
 * @see Z7RemoteService
 */
public abstract class Z7ServiceCallbackStub extends Binder implements Z7ServiceCallbackListener {
	/**
	 * Must match the descriptor the callback proxy writes, or enforceInterface rejects every
	 * callback.
	 */
	private static final String DESCRIPTOR = "com.pelvitec.Z7.common.IZ7ServiceCallback";

	/**
	 * Construct the stub and attach it to the interface.
	 */
	public Z7ServiceCallbackStub() {
		// Lets queryLocalInterface hand back this object so callbacks within one process skip
		// parceling.
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into an Z7ServiceCallbackListener interface, generating a proxy if needed.
	 */
	public static Z7ServiceCallbackListener asInterface(IBinder obj) {
		if (obj == null)
			return null;

		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

		// Only a local object under this descriptor is returned directly; anything else gets
		// wrapped in a proxy.
		if ((iin != null) && (iin instanceof Z7ServiceCallbackListener)) {
			return ((Z7ServiceCallbackListener) iin);
		}

		return new Z7ServiceCallbackProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	/*
	 * Transaction codes identifying each method of the Z7ServiceCallbackListener interface.
	 */
	static final int TRANSACTION_callback = (IBinder.FIRST_CALL_TRANSACTION + 0);
	/**
	 * Wire codes shared with the proxy; new callbacks go at the end so existing numbers stay
	 * fixed.
	 */
	static final int TRANSACTION_callback2 = (IBinder.FIRST_CALL_TRANSACTION + 1);

	/**
	 * Service entry point. When the client calls a method, the client indicates which method it is invoking, as well as
	 * the arguments. When the method call is handled on the service side, the service will use the method id and the
	 * method arguments of the selected method.
	 * 
	 * 
	 * @param code
	 *        The identifier of the method that was called
	 * @param data
	 *        Contains the arguments passed to the method
	 * @param reply
	 *        If the method returns a value it will be written to this Parcel
	 */
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		// Descriptor query from the framework; no interface token is present, so enforceInterface
		// is skipped.
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_callback: {
			data.enforceInterface(DESCRIPTOR);
			Bundle _arg0 = null;
			// Presence flag 0 means the bundle was null and no bundle data follows.
			if (0 != data.readInt()) {
				_arg0 = Bundle.CREATOR.createFromParcel(data);
			}
			this.onStatus(_arg0);
			// Even for callbacks with no return value, the reply header tells the caller no
			// exception occurred.
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_callback2: {
			data.enforceInterface(DESCRIPTOR);
			Z7ServiceCallback cb = null;
			if (0 != data.readInt()) {
				cb = (Z7ServiceCallback) Z7ServiceCallback.CREATOR.createFromParcel(data);
			}
			this.onCallback2(cb);
			reply.writeNoException();
			return true;
		}
		}
		// Unrecognised codes go to Binder, which returns false for codes it does not handle.
		return super.onTransact(code, data, reply, flags);
	}
}
