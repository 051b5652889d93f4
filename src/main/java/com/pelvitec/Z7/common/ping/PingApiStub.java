/*
 * Server side of the ping Binder interface, in the same pattern as the feed stub: onTransact
 * checks the descriptor, reads strings in the order the caller wrote them and calls the matching
 * PingAPI method. FIRST_CALL_TRANSACTION is sendPingWithExtra and the next code is unregisterPing,
 * and the caller has to use the same numbering.
 */
package com.pelvitec.Z7.common.ping;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PingApiStub extends Binder implements PingAPI {
	private static final String DESCRIPTOR = "com.pelvitec.Z7.common.ping.IZ7DevicePingAPI";
    static final int TRANSACTION_sendPingWithExtra = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_unregisterPing = (IBinder.FIRST_CALL_TRANSACTION + 1);

    /** Constructs the binder and attaches it to its interface. */
    public PingApiStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        switch (code) {
        case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
        case TRANSACTION_sendPingWithExtra: {
            data.enforceInterface(DESCRIPTOR);
            final String clientPackage = data.readString();
            final String category = data.readString();
            final String action = data.readString();
            final String label = data.readString();
            // The fifth string is passed on as the extra argument; if read order differs from
            // write order, every argument shifts into the wrong place.
            final String zero = data.readString();
            sendPingWithExtra(clientPackage, category, action, label, zero);
            // Neither method returns a value, so the reply carries only the exception header.
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_unregisterPing: {
            data.enforceInterface(DESCRIPTOR);
            final String clientPackage = data.readString();
            final String category = data.readString();
            final String action = data.readString();
            final String label = data.readString();
            unregisterPing(clientPackage, category, action, label);
            reply.writeNoException();
            return true;
        }
        }
        return super.onTransact(code, data, reply, flags);
    }
}
