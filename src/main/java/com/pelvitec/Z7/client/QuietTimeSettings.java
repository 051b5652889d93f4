/*
 * Reads an account's two quiet-time switches, low power and roaming, through a SettingResolver,
 * passing false as the fallback for each lookup.
 */
package com.pelvitec.Z7.client;

import com.pelvitec.Z7.common.preference.BooleanSetting;
import com.pelvitec.Z7.common.preference.Setting;
import com.pelvitec.Z7.common.preference.SettingResolver;

public class QuietTimeSettings {
    private static final Setting lowPowerSetting
        = new BooleanSetting("checkbox_quiet_time_low_power", 0);

    private static final Setting roamingSetting
        = new BooleanSetting("checkbox_quiet_time_roaming", 0);

    private final SettingResolver store;

    public QuietTimeSettings(SettingResolver store) {
        this.store = store;
    }

    public boolean isLowPowerQuietTime() {
        // The cast relies on resolve returning a Boolean for a BooleanSetting.
        return (Boolean) store.resolve(lowPowerSetting, false);
    }

    public boolean isRoamingQuietTime() {
        return (Boolean) store.resolve(roamingSetting, false);
    }
}
