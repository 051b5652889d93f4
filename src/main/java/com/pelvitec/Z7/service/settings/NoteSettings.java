/*
 * Registers two defaults for content 282, property 2 from an integer resource and property 4 as
 * true, both with flag 64, and reports 282 as its content id.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.settings.SettingValue;

public class NoteSettings extends SettingsStorageHandler {

    public NoteSettings(Account2 accountInfo, DataSerializer serializer) {
		super(accountInfo, serializer);

		registerSetting(new SettingValue((short) 282, 0, 2,
                Integer.valueOf(UnsharedCommon.getIntegerRes( R.integer.settings_email_truncation_kb )), (short) 64));

		registerSetting(new SettingValue((short) 282, 0, 4, Boolean.valueOf(true), (short) 64));
    }

	@Override
	public short getContentId() {
		return 282;
	}
}
