/*
 * Holds the client-wide settings, with content 0, for an account. The constructor registers each
 * client property with its default value, and the overrides route reads, writes and change events.
 * Reads and writes of the plain attributes request are answered here: a read returns a fixed map
 * of supported property ids, and a write is ignored. Everything else goes to
 * SettingsStorageHandler. A change to the log level setting is applied to the logger before the
 * base change handling runs.
 */
package com.pelvitec.Z7.service.settings;

import android.content.res.Resources;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.Matrix;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingValue;

import java.util.logging.Level;

/**
 * Handler class for Client settings. (All Client settings are proxied in the settings handler.)
 */
public class ClientSettingsStorage extends SettingsStorageHandler {

    /**
     * Create a client settings handler.
     *
     * @param account   The account.
     * @param coreApi   The client core object.
     */
    public ClientSettingsStorage(Account2 account, ClientCore coreApi) {
        // The base handler gets the account and the core's getDbHelper result before any setting
        // is registered.
        super(account, coreApi.getDbHelper());


        Resources resources = coreApi.getContext().getResources();
        // Property 8 defaults to true only when the resource integer is exactly 1.
        registerSetting(new SettingValue(
                (short) 0,
                0,
                8,
                resources.getInteger(R.integer.settings_allow_log_transfer) == 1,
                (short) 64));

        registerSetting(new SettingValue(
                (short) 0,
                0,
                14,
                resources.getInteger(R.integer.settings_default_log_level),
                (short) 64));

        registerSetting(new SettingValue(
                (short) 0,
                0,
                15,
                57, (short) 64));

        // Property 12 is registered without a default value or flags.
        registerSetting(new SettingValue((short) 0,
                0,
                12));

        // time zone offset in minutes
        registerSetting(new SettingValue(
                (short) 0,
                0,
                17,
                new Matrix((short) (CommonUtils.getDefaultTimeZone().getRawOffset() / 60000)),
                (short) 0));

        registerSetting(new SettingValue(
                (short) 0,
                0,
                -1, Integer.valueOf(0),
                (short) 64));

        registerSetting(new SettingValue(
                (short) 0,
                0,
                -2, "",
                (short) 64));

        registerSetting(new SettingValue(
                (short) 0,
                0,
                -3, 1,
                (short) 64));
    }

    /**
     * Returns the content id of the client settings.
     */
    @Override
    public short getContentId() {
        // Content id 0 matches the content of every setting registered in the constructor.
        return 0;
    }

    /**
     * Checks whether the setting belongs to the client settings.
     */
    @Override
    protected boolean matchesType(Setting setting) {
        // Null never matches. A content-0 setting matches unless it equals SETTING_ATTRS_NONE, and
        // SETTING_ATTRS_FLAGGED matches whatever its content.
        if (setting != null &&
                ((setting.getContent() == 0
                        && !SETTING_ATTRS_NONE.equals(setting))
                        || setting.equals(SETTING_ATTRS_FLAGGED))) {
            return true;
        }
        return false;
    }

    /**
     * Reads a setting; the plain attributes request returns the properties supported by the client.
     */
    @Override
    public synchronized ResultCode getFlagged(Setting setting, Object[] value, short[] flags) {
        ResultCode result;
        // value and flags must each have at least one element, since the answer is written into
        // index 0.
        if (SETTING_ATTRS_PLAIN.equals(setting)) {
            // Each supported client property id maps to true, and the caller receives this map
            // instead of a stored value.
            IntArrayMap values = new IntArrayMap();
            values.put(0, true);
            values.put(1, true);
            values.put(2, true);
            values.put(3, true);
            values.put(4, true);
            values.put(5, true);
            values.put(6, true);
            values.put(7, true);
            values.put(8, true);
            values.put(14, true);
            values.put(15, true);
            values.put(17, true);
            values.put(18, true);
            values.put(22, true);
            values.put(23, true);
            values.put(24, true);
            value[0] = values;
            // Clears bit 0x40, which is 64, the flag most defaults above are registered with, and
            // keeps the other flag bits.
            flags[0] &= ~0x40;
            result = ResultCode.SUCCESS;
        } else {
            result = super.getFlagged(setting, value, flags);
        }
        return result;
    }

    /**
     * Writes a setting; the plain attributes request is ignored.
     */
    @Override
    public synchronized ResultCode setFlagged(Setting setting, Object value, short flags) {
        ResultCode result;
        if (SETTING_ATTRS_PLAIN.equals(setting)) {
            // Nothing is stored for the plain attributes request; SUCCESS is returned so callers
            // treat it as accepted.
            result = ResultCode.SUCCESS;
        } else {
            result = super.setFlagged(setting, value, flags);
        }
        return result;
    }

    /**
     * Applies a changed log level to the logger before passing the change on.
     */
    @Override
    protected void onSettingChanged(Setting setting, Setting old) {
        if (SETTING_ATTRS_LIMITED.equals(setting)) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "ANClientSettingsStorage",
                        "Setting new Log level: " + ((SettingValue) setting).getValue());
            }
            // The value may be an Integer or a Short; anything else fails the Short cast with
            // ClassCastException.
            if (((SettingValue) setting).getValue() instanceof Integer) {
                UnsharedCommon.setLogLevel(((Integer) ((SettingValue) setting)
                        .getValue()).intValue());
            } else {
                UnsharedCommon.setLogLevel(((Short) ((SettingValue) setting)
                        .getValue()).intValue());
            }

            // The logger is reinitialised after the level is stored so it picks up the new level,
            // and listeners are notified only afterwards.
            UnsharedCommon.initLogger();

            CallbackDispatcher.postCallback(
                    CallbackType.Z7_CALLBACK_LOG_LEVEL_CHANGED, null);
        }
        // Runs for every setting, including the log level, so the base change handling is never
        // skipped.
        super.onSettingChanged(setting, old);
    }
}
