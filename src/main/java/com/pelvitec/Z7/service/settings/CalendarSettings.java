/*
 * Registers the two default values of content 257, properties 1 and 2, each read from an integer
 * resource, with the inherited settings storage, and identifies itself by that content id.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingValue;

public class CalendarSettings extends SettingsStorageHandler {

	/**
	 * Constructor
	 * 
	 * @param accountInfo
	 *            The account whose settings are being handled
	 * @param serializer
	 *            The setting storage data serializer
	 */
	public CalendarSettings(Account2 accountInfo, DataSerializer serializer) {
		super(accountInfo, serializer);
		registerSetting(new SettingValue((short) 257,
				0, 1,
				Integer.valueOf(UnsharedCommon.getIntegerRes(
						R.integer.settings_calendar_backwards_days)),
						(short) 64));
		
		registerSetting(new SettingValue((short) 257,
				0, 2,
				Integer.valueOf(UnsharedCommon.getIntegerRes(
						R.integer.settings_email_truncation_kb)),
						(short) 0
						)	);
	}

	@Override
	public short getContentId() {
		return 257;
	}

	@Override
	protected boolean matchesType(Setting settings) {
		// Accepts only settings whose content is 257; a null setting is rejected rather than
		// dereferenced.
		return (settings == null) ? false : (settings.getContent() == 257);
	}
}
