/*
 * Turns each InstantMessagingApi call into a Binder transaction on a remote object and decodes the
 * reply. Every method follows the same steps. It obtains a request and a reply Parcel, writes the
 * token InstantMessagingApiStub.DESCRIPTOR, and writes the arguments in a fixed order. It then
 * transacts with the method's code, calls readException to rethrow any error the remote side
 * reported, reads the result and recycles both parcels. Parcels carry no field names, so the order
 * and types written here must match what InstantMessagingApiStub.onTransact reads for the same
 * code.
 */
package com.pelvitec.Z7.common.im;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class InstantMessagingApiProxy implements InstantMessagingApi {

  /**
   * The service's binder; every call goes through it and it is the proxy's only state.
   */
  private IBinder remote;

  InstantMessagingApiProxy(IBinder remote) {
    this.remote = remote;
  }

  /**
   * Returns the wrapped binder rather than this proxy, so the interface can be passed on to
   * another process.
   */
  public IBinder asBinder() {
    return remote;
  }

  @Override
  public int getState(int accountId) throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    int _result;
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      // Flags 0 makes this a two-way call that blocks until the service has filled the reply
      // parcel.
      remote.transact(InstantMessagingApiStub.TRANSACTION_getState, _data,
          _reply, 0);
      // Must come before readInt, because the reply starts with the exception header the stub
      // writes ahead of any result.
      _reply.readException();
      _result = _reply.readInt();
    } finally {
      // Recycling in finally returns both parcels to the pool even when transact or readException
      // throws; the result is copied out before this point.
      _reply.recycle();
      _data.recycle();
    }
    return _result;
  }

  /**
   * Same shape as getState, and only the transaction code differs, so swapping the two codes would
   * silently call the other method.
   */
  @Override
  public int getUnreadCount(int accountId) throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    int _result;
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      remote.transact(InstantMessagingApiStub.TRANSACTION_getUnreadCount, _data, _reply, 0);
      _reply.readException();
      _result = _reply.readInt();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
    return _result;
  }

  /**
   * Void calls still wait for and read the reply, so an error reported by the service is rethrown
   * here.
   */
  @Override
  public void setPresenceType(int accountId, int presenceType)
      throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      _data.writeInt(presenceType);
      remote.transact(InstantMessagingApiStub.TRANSACTION_setPresenceType, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public void joinChat(int accountId, boolean enter, boolean rejoin,
      String nickname, boolean closeOthers) throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      // Booleans go over as ints. For example (5, true, false, "x", true) writes 5, 1, 0, "x", 1,
      // and the stub treats any nonzero int as true.
      _data.writeInt((enter) ? 1 : 0);
      _data.writeInt((rejoin) ? 1 : 0);
      // writeString accepts null and the stub's readString gives null back, so a null nickname
      // survives the trip.
      _data.writeString(nickname);
      _data.writeInt(closeOthers ? 1 : 0);
      remote.transact(InstantMessagingApiStub.TRANSACTION_joinChat, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public void addContact(int accountId, String replyId, String screenName)
      throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      // The stub reads both strings by position, so swapping these two writes would swap replyId
      // and screenName on the receiving side.
      _data.writeString(replyId);
      _data.writeString(screenName);
      remote.transact(InstantMessagingApiStub.TRANSACTION_addContact, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public Z7ImPresence getPresence(int accountId) throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    Z7ImPresence _result;
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      remote.transact(InstantMessagingApiStub.TRANSACTION_getPresence, _data,
          _reply, 0);
      _reply.readException();
      // The stub writes 1 followed by the presence fields, or 0 alone for null. Reading the marker
      // first keeps the parcel position aligned, so a reply of 0 yields null.
      if (_reply.readInt() != 0) {
        // Z7ImPresence's parcel constructor reads status, message, priority, resource and the
        // available byte in that order.
        _result = (Z7ImPresence) Z7ImPresence.CREATOR.createFromParcel(_reply);
      } else {
        _result = null;
      }
    } finally {
      _reply.recycle();
      _data.recycle();
    }
    return _result;
  }

  @Override
  public int sendMessage(int accountId, int chatId, String text,
      boolean deliveryReport) throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    int _result;
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      _data.writeInt(chatId);
      _data.writeString(text);
      _data.writeInt(deliveryReport ? 1 : 0);
      remote.transact(InstantMessagingApiStub.TRANSACTION_sendMessage, _data, _reply, 0);
      _reply.readException();
      // The int the service's sendMessage returned is passed through unchanged.
      _result = _reply.readInt();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
    return _result;
  }

  @Override
  public void updateContact(int accountId, String replyId, String screenName)
      throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      _data.writeString(replyId);
      _data.writeString(screenName);
      remote.transact(InstantMessagingApiStub.TRANSACTION_updateContact, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public void setStatusMessage(int accountId, String message)
      throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      _data.writeString(message);
      remote.transact(InstantMessagingApiStub.TRANSACTION_setStatusMessage, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public boolean isBlocked(int chatId, String replyId) throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    boolean _result;
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(chatId);
      _data.writeString(replyId);
      remote.transact(InstantMessagingApiStub.TRANSACTION_isBlocked, _data,
          _reply, 0);
      _reply.readException();
      // The stub encodes the result as 1 or 0, and any nonzero value counts as true.
      _result = _reply.readInt() != 0;
    } finally {
      _reply.recycle();
      _data.recycle();
    }
    return _result;
  }

  @Override
  public void setMuted(int accountId, String replyId, boolean mute)
      throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      _data.writeString(replyId);
      _data.writeInt((mute) ? 1 : 0);
      remote.transact(InstantMessagingApiStub.TRANSACTION_setMuted, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public void closeChat(int chatId) throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(chatId);
      remote.transact(InstantMessagingApiStub.TRANSACTION_closeChat, _data,
          _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public void sendFile(int accountId, String replyId, byte[] body)
      throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(accountId);
      _data.writeString(replyId);
      // writeByteArray records the length before the bytes. The stub's createByteArray rebuilds an
      // array of that length, and a null body comes back as null.
      _data.writeByteArray(body);
      remote.transact(InstantMessagingApiStub.TRANSACTION_sendFile, _data,
          _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public void setBusy(boolean busy) throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      // No account id is sent, so the request holds only the token and one int.
      _data.writeInt(busy ? 1 : 0);
      remote.transact(InstantMessagingApiStub.TRANSACTION_setBusy, _data,
          _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public void setNotify(int chatId, String replyId, boolean notify)
      throws RemoteException {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken(InstantMessagingApiStub.DESCRIPTOR);
      _data.writeInt(chatId);
      _data.writeString(replyId);
      _data.writeInt(notify ? 1 : 0);
      remote.transact(InstantMessagingApiStub.TRANSACTION_setNotify, _data,
          _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }
}
