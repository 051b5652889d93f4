/*
 * Server side of the feed Binder interface: a subclass implements FeedAPI, and onTransact maps
 * each transaction code to one method. It reads arguments from the data parcel in the order the
 * caller wrote them, then writes a no-exception header and any return value to the reply. The
 * descriptor check at the start of each call rejects parcels written for another interface, and
 * unmatched codes go to Binder's own handling.
 */
package com.pelvitec.Z7.common.feed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The stub implementation which filters and pulls out the parameters.
 */
public abstract class FeedApiStub extends Binder implements FeedAPI {
    /**
     * Callers must write this same token, so changing it breaks every existing client.
     */
    private static final String DESCRIPTOR = "com.pelvitec.Z7.common.feed.IZ7DeviceFeedAPI";
    /**
     * Codes run consecutively from FIRST_CALL_TRANSACTION, so inserting a method in the middle
     * shifts every later code and the caller's numbering has to change with it.
     */
    static final int TRANSACTION_flush = (IBinder.FIRST_CALL_TRANSACTION);
    static final int TRANSACTION_getCount = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getCountSince = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_setFlag = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_recordValue = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_recordTime = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_remove = (IBinder.FIRST_CALL_TRANSACTION + 6);

    /** Constructs the binder and attaches it to its interface. */
    public FeedApiStub() {
        // attachInterface lets queryLocalInterface return this object to callers in the same
        // process, so those calls skip parceling.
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
        case TRANSACTION_flush: {
            data.enforceInterface(DESCRIPTOR);
            flush();
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_getCount: {
            data.enforceInterface(DESCRIPTOR);
            final String name = data.readString();
            final int count = getCount(name);
            reply.writeNoException();
            // The exception header has to come before the result, since the caller reads it first.
            reply.writeInt(count);
            return true;
        }
        case TRANSACTION_getCountSince: {
            data.enforceInterface(DESCRIPTOR);
            final long time = data.readLong();
            final int since = getCountSince(time);
            reply.writeNoException();
            reply.writeInt(since);
            return true;
        }
        case TRANSACTION_setFlag: {
            data.enforceInterface(DESCRIPTOR);
            final String key = data.readString();
            // Booleans travel as an int; any non-zero value reads as true.
            final boolean value = (0 != data.readInt());
            setFlag(key, value);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_recordValue: {
            data.enforceInterface(DESCRIPTOR);
            final String name = data.readString();
            final long value = data.readLong();
            final boolean notSum = (0 != data.readInt());
            recordValue(name, value, notSum);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_recordTime: {
            data.enforceInterface(DESCRIPTOR);
            final String name = data.readString();
            final long time = data.readLong();
            recordTime(name, time);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_remove: {
            data.enforceInterface(DESCRIPTOR);
            final String key = data.readString();
            remove(key);
            reply.writeNoException();
            return true;
        }
        }
        // Codes not handled above, including Binder's own system codes, go to the base class.
        return super.onTransact(code, data, reply, flags);
    }
}
