/*
 * Receiving side of the InstantMessagingApi Binder protocol; subclasses implement the interface
 * methods. onTransact decodes each transaction code, reads the arguments in the order
 * InstantMessagingApiProxy wrote them, calls the matching method and writes the reply. asInterface
 * is the entry point for callers. It returns the object itself when the binder lives in the same
 * process and wraps the binder in a proxy otherwise. DESCRIPTOR and the TRANSACTION_ codes are
 * shared with the proxy, so both sides must agree on them.
 */
package com.pelvitec.Z7.common.im;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class InstantMessagingApiStub extends Binder implements
    InstantMessagingApi {
  /**
   * The proxy writes this token first and enforceInterface checks it, so changing it on one side
   * only makes every call fail that check.
   */
  static final String DESCRIPTOR = "com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI";
  /**
   * Codes must stay unique and identical to those the proxy sends, because the switch in
   * onTransact dispatches on them alone.
   */
  static final int TRANSACTION_getState = 1;
  static final int TRANSACTION_getUnreadCount = 2;
  static final int TRANSACTION_setPresenceType = 3;
  static final int TRANSACTION_joinChat = 4;
  static final int TRANSACTION_addContact = 5;
  static final int TRANSACTION_getPresence = 6;
  static final int TRANSACTION_sendMessage = 7;
  static final int TRANSACTION_updateContact = 8;
  static final int TRANSACTION_setStatusMessage = 9;
  static final int TRANSACTION_isBlocked = 10;
  static final int TRANSACTION_setMuted = 11;
  static final int TRANSACTION_closeChat = 12;
  static final int TRANSACTION_sendFile = 13;
  static final int TRANSACTION_setBusy = 14;
  static final int TRANSACTION_setNotify = 15;

  public InstantMessagingApiStub() {
    // Registers this object under DESCRIPTOR so queryLocalInterface on the same binder returns it,
    // which lets asInterface skip marshalling for callers in the same process.
    attachInterface(this, DESCRIPTOR);
  }

  public static InstantMessagingApi asInterface(IBinder obj) {
    if (obj == null) {
      return null;
    }
    // A non-null result means the binder lives in this process. The instanceof test accepts it
    // only if it really implements InstantMessagingApi.
    IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
    if ((iin != null) && (iin instanceof InstantMessagingApi)) {
      return (InstantMessagingApi) iin;
    }
    // Remote binder: every call on the returned object is marshalled through transact.
    return new InstantMessagingApiProxy(obj);
  }

  public IBinder asBinder() {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    switch (code) {
    // Answers the platform's descriptor query with DESCRIPTOR, with no token check.
    case INTERFACE_TRANSACTION: {
      reply.writeString(DESCRIPTOR);
      return true;
    }
    case TRANSACTION_getState: {
      // Reads the token the proxy wrote first and throws if it differs, which leaves the parcel
      // positioned at the first argument.
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      int _result = getState(_arg0);
      // Must precede the result, because the proxy's readException consumes this header before it
      // reads the value.
      reply.writeNoException();
      reply.writeInt(_result);
      return true;
    }
    case TRANSACTION_getUnreadCount: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      int _result = getUnreadCount(_arg0);
      reply.writeNoException();
      reply.writeInt(_result);
      return true;
    }
    case TRANSACTION_setPresenceType: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      int _arg1 = data.readInt();
      setPresenceType(_arg0, _arg1);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_joinChat: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      // Booleans arrive as ints, and any nonzero value is taken as true.
      boolean _arg1 = data.readInt() != 0;
      boolean _arg2 = data.readInt() != 0;
      String _arg3 = data.readString();
      boolean _arg4 = data.readInt() != 0;
      joinChat(_arg0, _arg1, _arg2, _arg3, _arg4);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_addContact: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      String _arg1 = data.readString();
      String _arg2 = data.readString();
      addContact(_arg0, _arg1, _arg2);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_getPresence: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      Z7ImPresence _result = getPresence(_arg0);
      reply.writeNoException();
      // Writes marker 1 and then the fields, or 0 alone, to match the proxy's null check.
      if (_result != null) {
        reply.writeInt(1);
        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      } else {
        reply.writeInt(0);
      }
      return true;
    }
    case TRANSACTION_sendMessage: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      int _arg1 = data.readInt();
      String _arg2 = data.readString();
      boolean _arg3 = data.readInt() != 0;
      int _result = sendMessage(_arg0, _arg1, _arg2, _arg3);
      reply.writeNoException();
      reply.writeInt(_result);
      return true;
    }
    case TRANSACTION_updateContact: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      String _arg1 = data.readString();
      String _arg2 = data.readString();
      updateContact(_arg0, _arg1, _arg2);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_setStatusMessage: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      String _arg1 = data.readString();
      setStatusMessage(_arg0, _arg1);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_isBlocked: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      String _arg1 = data.readString();
      boolean _result = isBlocked(_arg0, _arg1);
      reply.writeNoException();
      reply.writeInt(_result ? 1 : 0);
      return true;
    }
    case TRANSACTION_setMuted: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      String _arg1 = data.readString();
      boolean _arg2 = data.readInt() != 0;
      setMuted(_arg0, _arg1, _arg2);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_closeChat: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      closeChat(_arg0);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_sendFile: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      String _arg1 = data.readString();
      // Returns a fresh array of the length written by writeByteArray, or null if null was sent.
      byte[] _arg2 = data.createByteArray();
      sendFile(_arg0, _arg1, _arg2);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_setBusy: {
      data.enforceInterface(DESCRIPTOR);
      boolean _arg0 = data.readInt() != 0;
      setBusy(_arg0);
      reply.writeNoException();
      return true;
    }
    case TRANSACTION_setNotify: {
      data.enforceInterface(DESCRIPTOR);
      int _arg0 = data.readInt();
      String _arg1 = data.readString();
      boolean _arg2 = data.readInt() != 0;
      setNotify(_arg0, _arg1, _arg2);
      reply.writeNoException();
      return true;
    }
    }
    // Codes not handled above go to Binder's default handling.
    return super.onTransact(code, data, reply, flags);
  }
}
