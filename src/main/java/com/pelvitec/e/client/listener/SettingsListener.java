package com.pelvitec.e.client.listener;

import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.deviceinfo.DeviceInfoResponse;

/**
 * Receives the parsed Settings response; the listener may reject it with an authorization error.
 */
public interface SettingsListener
{
    /**
     * Called when the Settings command response is received.
     * 
     * @param settingsResp the Settings command response.
     * @throws EasAuthorizationException 
     */
    void onSettings(DeviceInfoResponse settingsResp) throws EasAuthorizationException;
}
