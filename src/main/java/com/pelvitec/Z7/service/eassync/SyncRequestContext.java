/*
 * Holds one sync request's state listener, item list, callback map and force flag. The fields are
 * set only in the constructor, and the list is stored as given. Callers may pass null instead of a
 * context, as syncFolders(null) does.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.contacts.StateListener;

import java.util.List;

public class SyncRequestContext {
	private StateListener account;
	private boolean forceSync;
	private List items;
	private IntArrayMap callback;

	public SyncRequestContext(StateListener account, List items,
			IntArrayMap callback, boolean forceSync) {
		this.account = account;
		this.forceSync = forceSync;
		this.items = items;
		this.callback = callback;
	}

	public StateListener getAccount() {
		return account;
	}

	public boolean isForceSync() {
		return forceSync;
	}

	public List getItems() {
		return items;
	}

	public IntArrayMap getCallback() {
		return callback;
	}
}
