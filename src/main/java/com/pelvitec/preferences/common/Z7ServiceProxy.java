package com.pelvitec.preferences.common;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Client side of the IZ7Service binder: parcels each call in the order Z7ServiceStub reads it.
 */
class Z7ServiceProxy implements Z7RemoteService {
	private static final String DESCRIPTOR = "com.pelvitec.Z7.common.IZ7Service";

	private final IBinder mRemote;

	Z7ServiceProxy(IBinder remote) {
		mRemote = remote;
	}

	@Override
	public IBinder asBinder() {
		return mRemote;
	}

	@Override
	public int getVersion() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetVersion, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setPreference(int key, Z7Preference pref) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(key);
			if (pref != null) {
				_data.writeInt(1);
				pref.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetPreference, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public Z7Preference getPreference(int key, Z7Preference pref) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Z7Preference _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(key);
			if (pref != null) {
				_data.writeInt(1);
				pref.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetPreference, _data, _reply, 0);
			_reply.readException();
			_result = (0 != _reply.readInt()) ? (Z7Preference) Z7Preference.CREATOR.createFromParcel(_reply) : null;
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int startSync(Bundle params) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if (params != null) {
				_data.writeInt(1);
				params.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(Z7ServiceStub.TRANSACTION_StartSync, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void flushPending() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(Z7ServiceStub.TRANSACTION_FlushPending, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void cancelTask(int tid) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(tid);
			mRemote.transact(Z7ServiceStub.TRANSACTION_CancelTask, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public String getStringValue(String key) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		String _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetStringValue, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readString();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public boolean isKnownKey(String key) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			mRemote.transact(Z7ServiceStub.TRANSACTION_IsKnownKey, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void applyBatch(List val) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeTypedList(val);
			mRemote.transact(Z7ServiceStub.TRANSACTION_ApplyBatch, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean isRunning() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(Z7ServiceStub.TRANSACTION_IsRunning, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void stopService() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(Z7ServiceStub.TRANSACTION_StopService, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int executeCommand(Bundle args) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if (args != null) {
				_data.writeInt(1);
				args.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(Z7ServiceStub.TRANSACTION_ExecuteCommand, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
			if (0 != _reply.readInt()) {
				args.readFromParcel(_reply);
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public boolean checkPermission(int refId, int accountId, String perm) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(refId);
			_data.writeInt(accountId);
			_data.writeString(perm);
			mRemote.transact(Z7ServiceStub.TRANSACTION_CheckPermission, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void moveEmails(Z7EmailId[] ids, boolean confirm) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeTypedArray(ids, 0);
			_data.writeInt(confirm ? 1 : 0);
			mRemote.transact(Z7ServiceStub.TRANSACTION_MoveEmails, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void deleteEmails(Z7EmailId[] ids) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeTypedArray(ids, 0);
			mRemote.transact(Z7ServiceStub.TRANSACTION_DeleteEmails, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public boolean isBusy() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(Z7ServiceStub.TRANSACTION_IsBusy, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void registerFilteredCallback(Z7ServiceCallbackListener callback, Z7CallbackFilter filter) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
			if (filter != null) {
				_data.writeInt(1);
				filter.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(Z7ServiceStub.TRANSACTION_RegisterCallbackWithFilter, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int syncFolder(int folderId, long syncId, int folderType, boolean fresh, String consumerId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(folderId);
			_data.writeLong(syncId);
			_data.writeInt(folderType);
			_data.writeInt(fresh ? 1 : 0);
			_data.writeString(consumerId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SyncFolder, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void resetAll() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(Z7ServiceStub.TRANSACTION_ResetAll, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void stopAccount(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_StopAccount, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void notifyEvent(Bundle args) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			if (args != null) {
				_data.writeInt(1);
				args.writeToParcel(_data, 0);
			} else {
				_data.writeInt(0);
			}
			mRemote.transact(Z7ServiceStub.TRANSACTION_NotifyEvent, _data, _reply, 0);
			_reply.readException();
			if (0 != _reply.readInt()) {
				args.readFromParcel(_reply);
			}
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void unregisterCallback(Z7ServiceCallbackListener callback) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
			mRemote.transact(Z7ServiceStub.TRANSACTION_UnregisterCallback, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int setSyncEnabled(boolean enabled, boolean withPb) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(enabled ? 1 : 0);
			_data.writeInt(withPb ? 1 : 0);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetSyncEnabled, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setStatusCode(int accountId, int statusCode) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(statusCode);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetStatusCode, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setStatusText(int accountId, String text) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeString(text);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetStatusText, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public Map getMapForAccount(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Map _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetMapForAccount, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readHashMap(getClass().getClassLoader());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setNamedFlag(int accountId, String key, boolean val) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeString(key);
			_data.writeInt(val ? 1 : 0);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetNamedFlag, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getKeyId(String key) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetKeyId, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void setRetention(int accountId, int retention) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(retention);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetRetention, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setQuota(int accountId, int quota) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(quota);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetQuota, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setBooleanSetting(int accountId, boolean keep) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(keep ? 1 : 0);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetBooleanSetting, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setStringSetting(int accountId, String value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeString(value);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetStringSetting, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setValues(int accountId, Map map) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeMap(map);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetValues, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getServiceState(int accountId, int contentId, boolean isInternal) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(contentId);
			_data.writeInt(isInternal ? 1 : 0);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetServiceState, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public boolean isConnected() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(Z7ServiceStub.TRANSACTION_IsConnected, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public boolean hasSetting(String key, int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			_data.writeInt(accountId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_HasSetting, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void removeSetting(String key) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			mRemote.transact(Z7ServiceStub.TRANSACTION_RemoveSetting, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void removeAccount(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_RemoveAccount, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void unregisterKey(String key) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			mRemote.transact(Z7ServiceStub.TRANSACTION_UnregisterKey, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void pauseAccount(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_PauseAccount, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void resumeAccount(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_ResumeAccount, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getStatusForId(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetStatusForId, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public Map getAccountMap(int accountId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		Map _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetAccountMap, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readHashMap(getClass().getClassLoader());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public void selectFolder(int folderId) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(folderId);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SelectFolder, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setAccountValues(int accountId, Map map) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeMap(map);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetAccountValues, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setAccountTimestamp(int accountId, int flags, long value, int mask) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(flags);
			_data.writeLong(value);
			_data.writeInt(mask);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetAccountTimestamp, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void removeKey(String key) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeString(key);
			mRemote.transact(Z7ServiceStub.TRANSACTION_RemoveKey, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void removeById(long id) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeLong(id);
			mRemote.transact(Z7ServiceStub.TRANSACTION_RemoveById, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void cancelAccountSync(int optInt) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(optInt);
			mRemote.transact(Z7ServiceStub.TRANSACTION_CancelAccountSync, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void clearAccount(int optInt) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(optInt);
			mRemote.transact(Z7ServiceStub.TRANSACTION_ClearAccount, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void updateCounter(int accountId, int storeId, int key, long value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(storeId);
			_data.writeInt(key);
			_data.writeLong(value);
			mRemote.transact(Z7ServiceStub.TRANSACTION_UpdateCounter, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void updateFlag(int accountId, int storeId, long mask, boolean flag) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(storeId);
			_data.writeLong(mask);
			_data.writeInt(flag ? 1 : 0);
			mRemote.transact(Z7ServiceStub.TRANSACTION_UpdateFlag, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void updateLabel(int accountId, int storeId, int type, String value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(storeId);
			_data.writeInt(type);
			_data.writeString(value);
			mRemote.transact(Z7ServiceStub.TRANSACTION_UpdateLabel, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void updateTimestamp(int accountId, int storeId, long value, int type) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(storeId);
			_data.writeLong(value);
			_data.writeInt(type);
			mRemote.transact(Z7ServiceStub.TRANSACTION_UpdateTimestamp, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void updateSize(int accountId, long folderId, int size) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeLong(folderId);
			_data.writeInt(size);
			mRemote.transact(Z7ServiceStub.TRANSACTION_UpdateSize, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void unregisterAccount(int optInt) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(optInt);
			mRemote.transact(Z7ServiceStub.TRANSACTION_UnregisterAccount, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setAccountFlag(int accountId, int flags) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(flags);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetAccountFlag, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public void setAccountValue(int accountId, int flags, int value) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(flags);
			_data.writeInt(value);
			mRemote.transact(Z7ServiceStub.TRANSACTION_SetAccountValue, _data, _reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}

	@Override
	public int getCountByName(int accountId, String name) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeString(name);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetCountByName, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public boolean isMsisdnValidationRequired() throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		boolean _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			mRemote.transact(Z7ServiceStub.TRANSACTION_IsMsisdnValidationRequired, _data, _reply, 0);
			_reply.readException();
			_result = 0 != _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int getFolderCount(int accountId, int type) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(accountId);
			_data.writeInt(type);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetFolderCount, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int getMessageCount(int query_what, int query_type, int type) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(query_what);
			_data.writeInt(query_type);
			_data.writeInt(type);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetMessageCount, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}

	@Override
	public int getThreadCount(int query_what, int query_type, int type, int expand) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			_data.writeInt(query_what);
			_data.writeInt(query_type);
			_data.writeInt(type);
			_data.writeInt(expand);
			mRemote.transact(Z7ServiceStub.TRANSACTION_GetThreadCount, _data, _reply, 0);
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return _result;
	}
}
