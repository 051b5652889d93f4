/*
 * Sends device information through the client and passes a non-null parsed response to the
 * settings listener. The task hands itself to sendDeviceInfo, a null result skips the listener
 * without error, and IOExceptions become error code 10.
 */
package com.pelvitec.e.task;

import com.pelvitec.deviceinfo.DeviceInfoContainer;
import com.pelvitec.deviceinfo.DeviceInfoResponse;
import com.pelvitec.e.client.ExchangeService;
import com.pelvitec.e.client.listener.SettingsListener;
import com.pelvitec.eas.EasException;

import java.io.IOException;

public class SettingsTask extends ServiceTask {

	private DeviceInfoContainer settings;
	private ExchangeService client;
	private SettingsListener handler;
	
	public SettingsTask(ExchangeService client, SettingsListener handler, DeviceInfoContainer settings){
		this.client = client;
		this.settings = settings;
		this.handler = handler;
	}
	
	@Override
	public Object execute() throws EasException {

		try{
			DeviceInfoResponse result = this.client.sendDeviceInfo(this.settings, this);
			
			if(result != null){
				handler.onSettings(result);
			}
		}catch (IOException e){
			throw new EasException(10, "Failed to parse Settings response", e);
		}
		return null;
		
	}
}
