/*
 * Adapts an EasAccount to the settings accessor interface. The range, bulk set and load calls go
 * straight to the account, while kindOf answers -1 for every id without asking the account.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.collection.ResultCode;
import com.pelvitec.settings.SettingsAccessor;

import java.util.List;

class EasAccountDelegate implements SettingsAccessor {
	
	/**
	 * EasAccount.newServiceHandler installs this delegate as the request handler's transport.
	 */
	final EasAccount account;
	
	EasAccountDelegate(EasAccount account) {
		this.account = account;
	}

	@Override
	public ResultCode setRange(short start, short end) {
		return account.setRange(start, end);
	}

	@Override
	public ResultCode clearRange(short start, short end) {
		return account.clearRange(start, end);
	}

	@Override
	public ResultCode setAll(List newEntries) {
		return account.setAll(newEntries);
	}

	@Override
	public byte kindOf(short id) {
		return -1;
	}

	@Override
	public ResultCode loadAll(List entries) {
		return account.loadAll(entries);
	}

}
