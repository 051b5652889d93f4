package com.pelvitec.Z7.logging;

/**
 * IM client settings kept in the account's preferences. The preference key is the name, whose
 * suffix tells the value type, except for the sign-in and notification settings, which share
 * their checkbox keys with the set-up's account parameters and the IM account preference screen.
 */
public enum ClientSetting {
    Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN("checkbox_auto_sign_in"),
    Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN("checkbox_save_password"),
    Z7_IM_CLIENT_SETTING_PASSWORD_STRING,
    Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER,
    Z7_IM_CLIENT_SETTING_STATUS_STRING,
    Z7_IM_CLIENT_SETTING_INACTIVE_PRESENCE_INTEGER,
    Z7_IM_CLIENT_SETTING_INACTIVE_STATUS_STRING,
    Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER,
    Z7_IM_CLIENT_SETTING_NEW_MESSAGE_NOTIFICATION_BOOLEAN("checkbox_new_message_notification"),
    Z7_IM_CLIENT_SETTING_AUDIO_NOTIFICATION_BOOLEAN("checkbox_audio_notification"),
    Z7_IM_CLIENT_SETTING_VIBRATION_NOTIFICATION_BOOLEAN("checkbox_vibrate");

    private final String key;

    ClientSetting() {
        this.key = null;
    }

    ClientSetting(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key != null ? key : name();
    }
}
