package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.DataSerializer;

/**
 * Handles settings for content id 284 using the base storage behavior only.
 */
public class TaskSettings extends SettingsStorageHandler {

	/**
	 * Constructor
	 * 
	 * @param accountInfo
	 *            The account whose settings are being handled
	 * @param serializer
	 *            The setting storage data serializer
	 */
	public TaskSettings(Account2 accountInfo, DataSerializer serializer) {
		super(accountInfo, serializer);
	}

	@Override
	public short getContentId() {
		return 284;
	}

}
