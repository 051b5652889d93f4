/*
 * Sets up the defaults for content 256 and adjusts the inherited storage behaviour for it. The
 * constructor registers each default through registerSetting, mostly from resources or fixed
 * values, plus an account-dependent body size limit. getFlagged answers properties 8 and 17 with
 * fixed lists instead of stored values. onSettingChanged pushes particular changes into the
 * account before handing on to the base class.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingValue;

import java.util.ArrayList;
import java.util.List;

public class EmailSettings extends SettingsStorageHandler {

	public EmailSettings(Account2 accountInfo, DataSerializer serializer) {
		super(accountInfo, serializer);
		Integer days = UnsharedCommon.getIntegerRes(
				R.integer.settings_emails_from_past_days);
		registerSetting(new SettingValue((short) 256,
				0, 1,
				days, (short) 0));
		
		Integer maxsize = UnsharedCommon.getIntegerRes( R.integer.settings_email_truncation_kb );
		registerSetting(new SettingValue((short) 256,
				0, 2,
				maxsize, (short) 0));

		registerSetting(new SettingValue((short) 256,
				0, 4,
				1,
				(short) 0));

		// Any non-zero resource value turns the signature default on; only 0 gives false.
		Boolean value = UnsharedCommon.getIntegerRes(
						R.integer.settings_email_add_signature) == 0 ? false
						: true;
		registerSetting(new SettingValue((short) 256,
				0, 7,
				value, (short) 64));

		registerSetting(new SettingValue((short) 256,
				0,
				10, -1, (short) 64));

		registerSetting(new SettingValue((short) 256,
				0, 11,
				false, (short) 64));

		registerSetting(new SettingValue((short) 256,
				0,
				15, false, (short) 64));

		registerSetting(new SettingValue((short) 256,
				0,
				24, "", (short) 64));

		// Registered under content 0, property 0, not under 256.
		registerSetting(new SettingValue((short) 0,
				0,
				0, false, (short) 64));

		registerSetting(new SettingValue((short) 256,
				0, 17, null, (short) 0));
		List<String> types=new ArrayList<String>();
		types.add("text/html");
		types.add("text/plain");

		registerSetting(new SettingValue((short) 256,
				0,
				8, types, (short) 0));

        Integer limit = getMaxBodySize();
        registerSetting(new SettingValue((short) 256,
				0,
				19, limit, (short) 64));

        // The OR of 0, 4, 0 and 1 is 5.
        registerSetting(new SettingValue((short) 256,
				0, -1,
                0 | 4 | 0 | 1, (short) 64));

        registerSetting(new SettingValue((short) 256,
				0, -2, 100, (short) 64));

        registerSetting(new SettingValue((short) 256,
				0, -3, "", (short) 64));
	}

    private int getMaxBodySize() {
        // An isp of "msn" gets 2097152 (2 × 1024 × 1024); any other value, including null, gets
        // 9437184 (9 × 1024 × 1024).
        return "msn".equals(accountInfo.isp) ? 2097152 : 9437184;
    }

    @SuppressWarnings("unchecked")
	@Override
	public synchronized ResultCode getFlagged(Setting settings,
			Object[] value, short[] flags) {
		// Both branches build a fresh list on each call and ignore whatever is stored, leaving
		// flags unchanged; value must have at least one slot.
		if (settings.getContent() == 256 && settings.getProperty() == 8) {
		    List<String> types=new ArrayList<String>();
		    types.add("text/html");
		    types.add("text/plain");
			value[0] = types;
			return ResultCode.SUCCESS;
		}else if (settings.getContent() == 256 && settings.getProperty() == 17) {
		    List<String> types=new ArrayList<String>();
		    types.add("reply-to");
		    types.add("sender-name");
			value[0] = types;
			return ResultCode.SUCCESS;
		}
		return super.getFlagged(settings, value, flags);
	}

	@Override
	protected boolean matchesType(Setting settings) {
		// && binds tighter than ||, so a setting equal to SETTING_ATTRS_NONE matches whatever its
		// content, while other settings need content 256 and must not equal SETTING_ATTRS_FLAGGED.
		return settings != null && (settings.getContent() == 256 && !SETTING_ATTRS_FLAGGED.equals(settings) ||
				SETTING_ATTRS_NONE.equals(settings));
	}

	@Override
	protected void onSettingChanged(Setting newSetting, Setting oldSetting) {
		// The SETTING_ATTRS_NONE check comes first, so such a setting never reaches the property
		// branches; both old and new values are cast to Boolean, so oldSetting must also be a
		// SettingValue.
		if (newSetting instanceof SettingValue && SETTING_ATTRS_NONE.equals(newSetting)) {
			accountInfo.updateExclusiveMode((Boolean) ((SettingValue) newSetting).getValue(), (Boolean) ((SettingValue) oldSetting).getValue(), false);
		} else if (newSetting instanceof SettingValue && newSetting.getProperty() == 1) {
			// Both values are unboxed, so either being null throws NullPointerException.
			int ndays = (Integer) ((SettingValue) oldSetting).getValue();
			int cdays = (Integer) ((SettingValue) newSetting).getValue();
			// Only a smaller day range resets the data store index, set to the new count; growing
			// the range leaves it unchanged.
			if (cdays < ndays) {
				accountInfo.setDataStoreIndex(cdays);
			}
		} else if (newSetting instanceof SettingValue && ((SettingValue) newSetting).getProperty() == 3) {
			// Update Account to use new email address
			accountInfo.setEmail2((String) ((SettingValue)newSetting).getValue());
		}
		// The base handler runs after the account updates in every branch.
		super.onSettingChanged(newSetting, oldSetting);
	}

	@Override
	public short getContentId() {
		return 256;
	}
}
