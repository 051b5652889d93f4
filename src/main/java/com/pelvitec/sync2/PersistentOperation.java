/*
 * Ties a transaction log to one cache entry chosen by key, which the constructor passes to the
 * parent with the filter. save and clearLogs then reuse that store and key.
 */
package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.SyncMapDataStore;

/**
 * A TxLogManager whose log is saved and reset through an AccountDataCache
 */
public class PersistentOperation extends TxLogManager {

	private AccountDataCache store2;
	
	private short key;
	
	public PersistentOperation(AccountDataCache store2, EntryFilter filter, short key) {
		super(store2.getCacheEntry(key), filter);
		this.store2 = store2;
		this.key = key;
	}
	

	public ResultCode save() {
		ResultCode rc = super.save();
		// The cache is written only after the parent save succeeds and persistEnabled is set, and
		// a throw becomes STORAGE_ERROR.
		if (ResultCode.isSuccess(rc) && SyncMapDataStore.persistEnabled) {
			try {
				store2.saveSyncLog(key);
			} catch (Exception e) {
				rc = ResultCode.STORAGE_ERROR;
			}
		}
		return rc;
	}

	public ResultCode clearLogs() {
		try {
			// The cache is reset first, and if that throws the parent clearLogs never runs.
			store2.resetSyncLog(key);
		} catch (Exception e) {
			return ResultCode.STORAGE_ERROR;
		}
		return super.clearLogs();
	}
}
