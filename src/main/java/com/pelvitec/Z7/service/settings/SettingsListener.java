/*
 * Callback that receives each committed setting change as its new and previous setting.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.settings.Setting;

public interface SettingsListener 
{
	public void onSettingChanged(Setting newValue, Setting oldValue);
}
