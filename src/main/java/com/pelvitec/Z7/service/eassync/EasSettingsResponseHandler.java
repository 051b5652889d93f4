/*
 * Checks a Settings command response and picks the account's email address from it. The overall
 * status is checked first, then the device information status when one is present. Status 3 throws
 * an authorization exception, statuses 2, 4, 5 and 6 are logged, and any other value passes. The
 * first returned address whose part before "@" equals the account's user name, ignoring case,
 * becomes account.email.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.deviceinfo.DeviceInfoResponse;
import com.pelvitec.e.client.listener.SettingsListener;
import com.pelvitec.eas.log.LoggerRegistry;

import java.util.List;

public class EasSettingsResponseHandler implements SettingsListener {
	
    private EasAccount account;

    protected EasSettingsResponseHandler(EasAccount account) {
        this.account = account;
    }

	@Override
	public void onSettings(DeviceInfoResponse result) throws EasAuthorizationException {

		checkSettingsStatus(result.getStatus());
		Integer status = result.getDeviceInformationStatus();
		if (status != null) {
			checkSettingsStatus(status);
		}
		
		List<String> list = result.getEmailAddresses();
		if (list != null && !list.isEmpty()) {
    		for(String email : list) {
    			int pos = email.indexOf("@");
    			// An address without "@" gives null, which never matches. For example, "ABC@host"
    			// matches the user name "abc" and sets email to "ABC@host". If nothing matches,
    			// email is left unchanged.
    			String username = pos == -1 ? null : email.substring(0, pos);
    			if (account.username.equalsIgnoreCase(username)) {
    				account.email = email;
    				break;
    			}
    		}
    	}
	}

	private void checkSettingsStatus(Integer status) throws EasAuthorizationException {
		switch (status) {
			case 2:
			case 5:
			case 6:
		        LoggerRegistry.getDefaultLogger().error("Z7EasSettingsResponseHandler", 
		        		"Settings command failed with status (code: " + status + ") - protocol implementation error, ignoring");
		        break;
			case 3:
		        // Only status 3 ends the handling, and then the email addresses are not read.
		        throw new EasAuthorizationException(status, "Access denied. The user's access to the server is disabled.");
			case 4:
		        LoggerRegistry.getDefaultLogger().error("Z7EasSettingsResponseHandler", 
		        		"Settings command failed with status (code: " + status + ") - service/storage unavailable");
		        break;
		}
	}
}
