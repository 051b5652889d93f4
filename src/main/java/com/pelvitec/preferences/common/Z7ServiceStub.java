/*
 * Receives calls made across process boundaries on the Z7RemoteService interface and turns each
 * one into a local method call. onTransact takes a transaction code, checks the interface token,
 * and unpacks the arguments from the data Parcel in a fixed order. It then calls the matching
 * method, which a subclass implements, and writes an exception header and any result into the
 * reply Parcel. asInterface works in the other direction: it gives callers either the local object
 * or a Z7ServiceProxy that sends the same codes. The argument order for each code is the wire
 * contract shared with that proxy, so both sides must change together.
 */
package com.pelvitec.preferences.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.common.resources.Z7ResourceId;

import java.util.ArrayList;
import java.util.Map;

/**
 * Binder stub that dispatches incoming IZ7Service transactions to a Z7RemoteService implementation.
 */
public abstract class Z7ServiceStub extends Binder implements Z7RemoteService {
	/**
	 * Interface token that every call must carry and that INTERFACE_TRANSACTION reports back; it
	 * has to equal the token the proxy writes, or enforceInterface rejects the call.
	 */
	private static final String DESCRIPTOR = "com.pelvitec.Z7.common.IZ7Service";

	/**
	 * Attaching this object under DESCRIPTOR lets queryLocalInterface find it, which is how
	 * asInterface returns the object itself instead of a proxy when caller and service share a
	 * process.
	 */
	public Z7ServiceStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into a Z7RemoteService interface, generating a proxy if needed.
	 */
	public static Z7RemoteService asInterface(IBinder obj) {
		// A null binder yields null, so callers never receive a proxy wrapped around nothing.
		if (obj == null) {
			return null;
		}
		// queryLocalInterface returns an object only when the binder was attached in this process
		// under the same descriptor; a remote binder gives null and falls through to the proxy.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof Z7RemoteService))) {
			return ((Z7RemoteService) iin);
		}
		// For a remote binder, each call on the returned proxy is marshalled into a transaction
		// that arrives at onTransact on the service side.
		return new Z7ServiceProxy(obj);
	}

	/**
	 * The stub is its own binder, so handing it out passes this very object through Binder to
	 * clients.
	 */
	@Override
	public IBinder asBinder() {
		return this;
	}

	/*
	 * Transaction codes identifying each method of the Z7RemoteService interface.
	 */
	static final int TRANSACTION_RegisterCallbackWithFilter = (IBinder.FIRST_CALL_TRANSACTION + 0);
	/**
	 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, which is 1, so
	 * RegisterCallbackWithFilter is 1, UnregisterCallback is 2 and ClearAccount is 63. The proxy
	 * must use the same numbers, and inserting a code in the middle shifts every later one.
	 */
	static final int TRANSACTION_UnregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_RemoveAccount = (IBinder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_IsConnected = (IBinder.FIRST_CALL_TRANSACTION + 3);
	static final int TRANSACTION_IsBusy = (IBinder.FIRST_CALL_TRANSACTION + 4);
	static final int TRANSACTION_IsRunning = (IBinder.FIRST_CALL_TRANSACTION + 5);
	static final int TRANSACTION_HasSetting = (IBinder.FIRST_CALL_TRANSACTION + 6);
	static final int TRANSACTION_UnregisterAccount = (IBinder.FIRST_CALL_TRANSACTION + 7);
	static final int TRANSACTION_CancelTask = (IBinder.FIRST_CALL_TRANSACTION + 8);
	static final int TRANSACTION_ResetAll = (IBinder.FIRST_CALL_TRANSACTION + 9);
	static final int TRANSACTION_GetFolderCount = (IBinder.FIRST_CALL_TRANSACTION + 10);
	static final int TRANSACTION_SetAccountFlag = (IBinder.FIRST_CALL_TRANSACTION + 11);
	static final int TRANSACTION_GetMessageCount = (IBinder.FIRST_CALL_TRANSACTION + 12);
	static final int TRANSACTION_GetServiceState = (IBinder.FIRST_CALL_TRANSACTION + 13);
	static final int TRANSACTION_SetValues = (IBinder.FIRST_CALL_TRANSACTION + 14);
	static final int TRANSACTION_GetMapForAccount = (IBinder.FIRST_CALL_TRANSACTION + 15);
	static final int TRANSACTION_SelectFolder = (IBinder.FIRST_CALL_TRANSACTION + 16);
	static final int TRANSACTION_GetStringValue = (IBinder.FIRST_CALL_TRANSACTION + 17);
	static final int TRANSACTION_SetSyncEnabled = (IBinder.FIRST_CALL_TRANSACTION + 18);
	static final int TRANSACTION_GetVersion = (IBinder.FIRST_CALL_TRANSACTION + 19);
	static final int TRANSACTION_FlushPending = (IBinder.FIRST_CALL_TRANSACTION + 20);
	static final int TRANSACTION_ApplyBatch = (IBinder.FIRST_CALL_TRANSACTION + 21);
	static final int TRANSACTION_SetPreference = (IBinder.FIRST_CALL_TRANSACTION + 22);
	static final int TRANSACTION_GetPreference = (IBinder.FIRST_CALL_TRANSACTION + 23);
	static final int TRANSACTION_SetStringSetting = (IBinder.FIRST_CALL_TRANSACTION + 24);
	static final int TRANSACTION_GetAccountMap = (IBinder.FIRST_CALL_TRANSACTION + 25);
	static final int TRANSACTION_RemoveSetting = (IBinder.FIRST_CALL_TRANSACTION + 26);
	static final int TRANSACTION_StartSync = (IBinder.FIRST_CALL_TRANSACTION + 27);
	static final int TRANSACTION_ExecuteCommand = (IBinder.FIRST_CALL_TRANSACTION + 28);
	static final int TRANSACTION_GetCountByName = (IBinder.FIRST_CALL_TRANSACTION + 29);
	static final int TRANSACTION_GetStatusForId = (IBinder.FIRST_CALL_TRANSACTION + 30);
	static final int TRANSACTION_SetStatusText = (IBinder.FIRST_CALL_TRANSACTION + 31);
	static final int TRANSACTION_StopAccount = (IBinder.FIRST_CALL_TRANSACTION + 32);
	static final int TRANSACTION_SetBooleanSetting = (IBinder.FIRST_CALL_TRANSACTION + 33);
	static final int TRANSACTION_CheckPermission = (IBinder.FIRST_CALL_TRANSACTION + 34);
	static final int TRANSACTION_IsMsisdnValidationRequired = (IBinder.FIRST_CALL_TRANSACTION + 35);
	static final int TRANSACTION_IsKnownKey = (IBinder.FIRST_CALL_TRANSACTION + 36);
	static final int TRANSACTION_GetKeyId = (IBinder.FIRST_CALL_TRANSACTION + 37);
	static final int TRANSACTION_PauseAccount = (IBinder.FIRST_CALL_TRANSACTION + 38);
	static final int TRANSACTION_SetStatusCode = (IBinder.FIRST_CALL_TRANSACTION + 39);
	static final int TRANSACTION_UpdateCounter = (IBinder.FIRST_CALL_TRANSACTION + 40);
	static final int TRANSACTION_DeleteEmails = (IBinder.FIRST_CALL_TRANSACTION + 41);
	static final int TRANSACTION_UpdateFlag = (IBinder.FIRST_CALL_TRANSACTION + 42);
	static final int TRANSACTION_MoveEmails = (IBinder.FIRST_CALL_TRANSACTION + 43);
	static final int TRANSACTION_UpdateTimestamp = (IBinder.FIRST_CALL_TRANSACTION + 44);
	static final int TRANSACTION_GetThreadCount = (IBinder.FIRST_CALL_TRANSACTION + 45);
	static final int TRANSACTION_SetAccountTimestamp = (IBinder.FIRST_CALL_TRANSACTION + 46);
	static final int TRANSACTION_SyncFolder = (IBinder.FIRST_CALL_TRANSACTION + 47);
	static final int TRANSACTION_UpdateSize = (IBinder.FIRST_CALL_TRANSACTION + 48);
	static final int TRANSACTION_UpdateLabel = (IBinder.FIRST_CALL_TRANSACTION + 49);
	static final int TRANSACTION_SetAccountValue = (IBinder.FIRST_CALL_TRANSACTION + 50);
	static final int TRANSACTION_SetQuota = (IBinder.FIRST_CALL_TRANSACTION + 51);
	static final int TRANSACTION_SetAccountValues = (IBinder.FIRST_CALL_TRANSACTION + 52);
	static final int TRANSACTION_SetRetention = (IBinder.FIRST_CALL_TRANSACTION + 53);
	static final int TRANSACTION_ResumeAccount = (IBinder.FIRST_CALL_TRANSACTION + 54);
	static final int TRANSACTION_NotifyEvent = (IBinder.FIRST_CALL_TRANSACTION + 55);
	static final int TRANSACTION_CancelAccountSync = (IBinder.FIRST_CALL_TRANSACTION + 56);
	static final int TRANSACTION_UnregisterKey = (IBinder.FIRST_CALL_TRANSACTION + 57);
	static final int TRANSACTION_RemoveKey = (IBinder.FIRST_CALL_TRANSACTION + 58);
	static final int TRANSACTION_StopService = (IBinder.FIRST_CALL_TRANSACTION + 59);
	static final int TRANSACTION_RemoveById = (IBinder.FIRST_CALL_TRANSACTION + 60);
	static final int TRANSACTION_SetNamedFlag = (IBinder.FIRST_CALL_TRANSACTION + 61);
	/**
	 * Highest code in use; anything above it that is not a system code falls through the switch to
	 * super.onTransact.
	 */
	static final int TRANSACTION_ClearAccount = (IBinder.FIRST_CALL_TRANSACTION + 62);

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
		// Each case handles one code and returns true to tell Binder the call was consumed. A case
		// must read arguments in exactly the order the proxy wrote them, because a Parcel is a
		// plain cursor over bytes and a misordered read silently yields wrong values.
		switch (code) {
		// Answers the descriptor query; this request carries no interface token, so
		// enforceInterface is not called here.
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_RegisterCallbackWithFilter: {
			// enforceInterface reads the token at the head of the data Parcel and throws if it
			// differs from DESCRIPTOR. It must therefore be the first read in every case; skipping
			// it would leave the cursor on the token and shift every argument after it.
			data.enforceInterface(DESCRIPTOR);
			// The callback arrives as a strong binder. asInterface gives null for a null binder,
			// the listener itself if it lives in this process, and otherwise a
			// Z7ServiceCallbackProxy, so calls on it travel back across Binder to the client.
			Z7ServiceCallbackListener cb = Z7ServiceCallbackStub.asInterface(data.readStrongBinder());
			Z7CallbackFilter filter = null;
			// Nullable parcelables carry a leading int flag: 0 means null, and any other value
			// means the object follows. A client that passes no filter therefore reaches
			// registerFilteredCallback with null.
			if (0 != data.readInt()) {
				filter = (Z7CallbackFilter) Z7CallbackFilter.CREATOR.createFromParcel(data);
			}
			this.registerFilteredCallback(cb, filter);
			// writeNoException writes the status header that the proxy reads first; if the call
			// above throws, this line and any result writes after it are never reached.
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_UnregisterCallback: {
			data.enforceInterface(DESCRIPTOR);
			Z7ServiceCallbackListener listener = Z7ServiceCallbackStub.asInterface(data.readStrongBinder());
			this.unregisterCallback(listener);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_RemoveAccount: {
			data.enforceInterface(DESCRIPTOR);
			this.removeAccount(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_IsConnected: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isConnected();
			reply.writeNoException();
			// Booleans cross the wire as ints, with true sent as 1 and false as 0.
			reply.writeInt(_result ? 1 : 0);
			return true;
		}
		case TRANSACTION_IsBusy: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = this.isBusy();
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}
		case TRANSACTION_IsRunning: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = this.isRunning();
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}
		case TRANSACTION_HasSetting: {
			data.enforceInterface(DESCRIPTOR);
			// Java evaluates arguments from left to right, so the String is read before the int,
			// matching the order in which the proxy writes them.
			boolean _result = this.hasSetting(data.readString(), data.readInt());
			reply.writeNoException();
			reply.writeInt(_result ? 1 : 0);
			return true;
		}
		case TRANSACTION_UnregisterAccount: {
			data.enforceInterface(DESCRIPTOR);
			this.unregisterAccount(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_CancelTask: {
			data.enforceInterface(DESCRIPTOR);
			this.cancelTask(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_ResetAll: {
			data.enforceInterface(DESCRIPTOR);
			this.resetAll();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_GetFolderCount: {
			data.enforceInterface(DESCRIPTOR);
			// Both ints are read in argument order; a Parcel holding 5 then 9 becomes
			// getFolderCount(5, 9).
			int result = this.getFolderCount(data.readInt(), data.readInt());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_SetAccountFlag: {
			data.enforceInterface(DESCRIPTOR);
			this.setAccountFlag(data.readInt(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_GetMessageCount: {
			data.enforceInterface(DESCRIPTOR);
			int result = this.getMessageCount(data.readInt(), data.readInt(), data.readInt());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_GetServiceState: {
			data.enforceInterface(DESCRIPTOR);
			// The third argument is decoded from an int, so any nonzero value, not just 1, arrives
			// as true; a Parcel holding 3, 7, 0 becomes getServiceState(3, 7, false).
			int result = this.getServiceState(data.readInt(), data.readInt(), (0 != data.readInt()));
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_SetValues: {
			data.enforceInterface(DESCRIPTOR);
			// readHashMap uses the implementing subclass's class loader to rebuild any Parcelable
			// values stored in the map, so value classes must be visible to that loader.
			this.setValues(data.readInt(), data.readHashMap(this.getClass().getClassLoader()));
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_GetMapForAccount: {
			data.enforceInterface(DESCRIPTOR);
			Map _result = this.getMapForAccount(data.readInt());
			reply.writeNoException();
			// The result map is sent through writeMap with no leading presence flag, unlike the
			// parcelable results written further down.
			reply.writeMap(_result);
			return true;
		}
		case TRANSACTION_SelectFolder: {
			data.enforceInterface(DESCRIPTOR);
			this.selectFolder(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_GetStringValue: {
			data.enforceInterface(DESCRIPTOR);
			String result = this.getStringValue(data.readString());
			reply.writeNoException();
			// writeString accepts null, so a missing value reaches the client as null without a
			// separate flag.
			reply.writeString(result);
			return true;
		}
		case TRANSACTION_SetSyncEnabled: {
			data.enforceInterface(DESCRIPTOR);
			// The two ints become two booleans in order, and the int that setSyncEnabled returns
			// is written after the exception header.
			int result = this.setSyncEnabled((0 != data.readInt()), (0 != data.readInt()));
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_GetVersion: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getVersion();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_FlushPending: {
			data.enforceInterface(DESCRIPTOR);
			this.flushPending();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_ApplyBatch: {
			data.enforceInterface(DESCRIPTOR);
			// createTypedArrayList reads a count followed by that many Z7ResourceId entries,
			// rebuilding each one through Z7ResourceId.CREATOR.
			ArrayList<Z7ResourceId> in = data.createTypedArrayList(Z7ResourceId.CREATOR);
			this.applyBatch(in);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SetPreference: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0 = data.readInt();
			Z7Preference _arg1;
			if ((0 != data.readInt())) {
				_arg1 = (Z7Preference) Z7Preference.CREATOR.createFromParcel(data);
			} else {
				_arg1 = null;
			}
			this.setPreference(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_GetPreference: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0 = data.readInt();
			Z7Preference preference = null;
			if ((0 != data.readInt())) {
				preference = (Z7Preference) Z7Preference.CREATOR.createFromParcel(data);
			}
			// The preference argument is only read here and is not written back; the reply carries
			// only the value that getPreference returns.
			Z7Preference _result = this.getPreference(_arg0, preference);
			reply.writeNoException();
			// The returned preference is framed with the same 1 or 0 presence flag, so the proxy
			// can tell null apart from an object. PARCELABLE_WRITE_RETURN_VALUE marks the write as
			// a return value.
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_SetStringSetting: {
			data.enforceInterface(DESCRIPTOR);
			this.setStringSetting(data.readInt(), data.readString());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_GetAccountMap: {
			data.enforceInterface(DESCRIPTOR);
			Map _result = this.getAccountMap(data.readInt());
			reply.writeNoException();
			reply.writeMap(_result);
			return true;
		}
		case TRANSACTION_RemoveSetting: {
			data.enforceInterface(DESCRIPTOR);
			this.removeSetting(data.readString());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_StartSync: {
			data.enforceInterface(DESCRIPTOR);
			Bundle bundle = null;
			if (0 != data.readInt()) {
				bundle = Bundle.CREATOR.createFromParcel(data);
			}
			// startSync receives null when the client sent flag 0; its int result follows the
			// exception header.
			int _result = this.startSync(bundle);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_ExecuteCommand: {
			data.enforceInterface(DESCRIPTOR);
			Bundle command = null;
			if (0 != data.readInt()) {
				command = Bundle.CREATOR.createFromParcel(data);
			}
			// The Bundle works as an in/out argument: executeCommand may change it, and after the
			// int result the same Bundle is written back behind a presence flag so the client sees
			// the changes. The reply order is header, result, flag, then Bundle, and the proxy
			// must read it in that order.
			final int res = this.executeCommand(command);
			reply.writeNoException();
			reply.writeInt(res);
			if (null != command) {
				reply.writeInt(1);
				command.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_GetCountByName: {
			data.enforceInterface(DESCRIPTOR);
			// The int is read before the String, matching the parameter order of getCountByName.
			int result = this.getCountByName(data.readInt(), data.readString());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_GetStatusForId: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getStatusForId(data.readInt());
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_SetStatusText: {
			data.enforceInterface(DESCRIPTOR);
			this.setStatusText(data.readInt(), data.readString());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_StopAccount: {
			data.enforceInterface(DESCRIPTOR);
			this.stopAccount(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SetBooleanSetting: {
			data.enforceInterface(DESCRIPTOR);
			// The second int becomes the boolean: 0 gives false and any other value gives true.
			this.setBooleanSetting(data.readInt(), (0 != data.readInt()));
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_CheckPermission: {
			data.enforceInterface(DESCRIPTOR);
			// Reads two ints and then a String, in argument order, and returns the boolean as 1 or
			// 0.
			boolean result = this.checkPermission(data.readInt(), data.readInt(), data.readString());
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}
		case TRANSACTION_IsMsisdnValidationRequired: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isMsisdnValidationRequired();
			reply.writeNoException();
			reply.writeInt(_result ? 1 : 0);
			return true;
		}
		case TRANSACTION_IsKnownKey: {
			data.enforceInterface(DESCRIPTOR);
			boolean result = this.isKnownKey(data.readString());
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}
		case TRANSACTION_GetKeyId: {
			data.enforceInterface(DESCRIPTOR);
			// The String key is read and the int returned by getKeyId follows the exception
			// header.
			int _result = this.getKeyId(data.readString());
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_PauseAccount: {
			data.enforceInterface(DESCRIPTOR);
			this.pauseAccount(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SetStatusCode: {
			data.enforceInterface(DESCRIPTOR);
			this.setStatusCode(data.readInt(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_UpdateCounter: {
			data.enforceInterface(DESCRIPTOR);
			// Mixed types are read in parameter order, three ints and then a long; reading the
			// long any earlier would take eight bytes from the wrong position.
			this.updateCounter(data.readInt(), data.readInt(), data.readInt(), data.readLong());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_DeleteEmails: {
			data.enforceInterface(DESCRIPTOR);
			// createTypedArray reads a length and then each element through Z7EmailId.CREATOR; the
			// cast depends on that creator's newArray producing a Z7EmailId array.
			Z7EmailId[] arg0Items = (Z7EmailId[]) data.createTypedArray(Z7EmailId.CREATOR);
			this.deleteEmails(arg0Items);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_UpdateFlag: {
			data.enforceInterface(DESCRIPTOR);
			// The order is int, int, long, then a boolean encoded as an int; the long sits between
			// the ints and the flag, so the proxy must write it there.
			this.updateFlag(data.readInt(), data.readInt(), data.readLong(), (0 != data.readInt()));
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_MoveEmails: {
			data.enforceInterface(DESCRIPTOR);
			Z7EmailId[] arg0Items = (Z7EmailId[]) data.createTypedArray(Z7EmailId.CREATOR);
			// The whole array is consumed before the boolean flag is read, because the array comes
			// first in the Parcel.
			this.moveEmails(arg0Items, (0 != data.readInt()));
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_UpdateTimestamp: {
			data.enforceInterface(DESCRIPTOR);
			// Same shape as UpdateTimestamp's counterpart in SetAccountTimestamp: int, int, long,
			// int, read strictly in that order.
			this.updateTimestamp(data.readInt(), data.readInt(), data.readLong(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_GetThreadCount: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getThreadCount(data.readInt(), data.readInt(), data.readInt(), data.readInt());
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_SetAccountTimestamp: {
			data.enforceInterface(DESCRIPTOR);
			this.setAccountTimestamp(data.readInt(), data.readInt(), data.readLong(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SyncFolder: {
			data.enforceInterface(DESCRIPTOR);
			// Five arguments are read in order: int, long, int, a boolean from an int, and the
			// String last because it was written last.
			int result = this.syncFolder(data.readInt(), data.readLong(), data.readInt(), (0 != data.readInt()),
					data.readString());
			reply.writeNoException();
			reply.writeInt(result);
			return true;
		}
		case TRANSACTION_UpdateSize: {
			data.enforceInterface(DESCRIPTOR);
			// An int, then a long, then an int; the long in the middle must be written with
			// writeLong for the final int to line up.
			this.updateSize(data.readInt(), data.readLong(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_UpdateLabel: {
			data.enforceInterface(DESCRIPTOR);
			// Three ints are read before the String, in parameter order.
			this.updateLabel(data.readInt(), data.readInt(), data.readInt(), data.readString());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SetAccountValue: {
			data.enforceInterface(DESCRIPTOR);
			this.setAccountValue(data.readInt(), data.readInt(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SetQuota: {
			data.enforceInterface(DESCRIPTOR);
			this.setQuota(data.readInt(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SetAccountValues: {
			data.enforceInterface(DESCRIPTOR);
			// Map decoding works as in SetValues, with the same class-loader requirement for the
			// values.
			this.setAccountValues(data.readInt(), data.readHashMap(this.getClass().getClassLoader()));
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SetRetention: {
			data.enforceInterface(DESCRIPTOR);
			this.setRetention(data.readInt(), data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_ResumeAccount: {
			data.enforceInterface(DESCRIPTOR);
			this.resumeAccount(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_NotifyEvent: {
			data.enforceInterface(DESCRIPTOR);
			Bundle _arg0;
			if ((0 != data.readInt())) {
				_arg0 = Bundle.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			// notifyEvent may change the Bundle. As with ExecuteCommand, the reply echoes it
			// behind a presence flag, but here no result int comes before the flag.
			this.notifyEvent(_arg0);
			reply.writeNoException();
			if ((_arg0 != null)) {
				reply.writeInt(1);
				_arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}
		case TRANSACTION_CancelAccountSync: {
			data.enforceInterface(DESCRIPTOR);
			this.cancelAccountSync(data.readInt());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_UnregisterKey: {
			data.enforceInterface(DESCRIPTOR);
			this.unregisterKey(data.readString());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_RemoveKey: {
			data.enforceInterface(DESCRIPTOR);
			this.removeKey(data.readString());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_StopService: {
			data.enforceInterface(DESCRIPTOR);
			this.stopService();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_RemoveById: {
			data.enforceInterface(DESCRIPTOR);
			// This is the only case that takes a lone long, so the proxy must send it with
			// writeLong; readLong consumes eight bytes.
			this.removeById(data.readLong());
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_SetNamedFlag: {
			data.enforceInterface(DESCRIPTOR);
			// Reads an int, a String and a boolean flag, in that order.
			this.setNamedFlag(data.readInt(), data.readString(), (0 != data.readInt()));
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_ClearAccount: {
			data.enforceInterface(DESCRIPTOR);
			// Last code in the table; new codes go after it so that existing numbers stay
			// unchanged.
			this.clearAccount(data.readInt());
			reply.writeNoException();
			return true;
		}
		}
		// Codes that no case matched, including system codes, go to Binder's own handling, which
		// returns false for codes it does not recognise.
		return super.onTransact(code, data, reply, flags);
	}
}
