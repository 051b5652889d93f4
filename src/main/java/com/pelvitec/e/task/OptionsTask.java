/*
 * Queries the server's capabilities with an OPTIONS request and requires both protocol headers. It
 * stores the chosen protocol version in the service settings and returns every response header as
 * a name-to-value map. The finally block closes the response entity whether these steps succeed or
 * throw.
 */
package com.pelvitec.e.task;

import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.CloseableEntity;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.http.Header2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsTask extends ServiceTask{

	@Override
	public Map execute() throws EasException{
		EasResponse out = sendGetRequest("OPTIONS");
		
		try{
			checkStatus(out.getStatus());
		
			Header2 commandsHeader = out.getHeader("MS-ASProtocolCommands");
			Header2 versionsHeader = out.getHeader("MS-ASProtocolVersions");
		
			// A missing commands or versions header fails with code 20 or 19 before any version is
			// chosen or any header is copied.
			if(commandsHeader == null){
				throw new EasException(20, "MS-ASProtocolCommands cannot be null");
			}
		
			if(versionsHeader == null){
				throw new EasException(19, "MS-ASProtocolVersions cannot be null");
			}
		
			selectProtocolVersion(getService().getSettings(), versionsHeader);
		
			HashMap<String, String> props = new HashMap<String, String>();
			
			// Headers with the same name overwrite each other, so the map keeps only the last
			// value for each name.
			for(Header2 current : (List<Header2>) out.getHeaders()){
				props.put(current.getName(), current.getValue());
			}
		
			return props;
		}finally{
			CloseableEntity entity = out.getEntity();
			
			if(entity != null){
				entity.close();
			}
		}
	}
	
	private void selectProtocolVersion(ActiveSyncConnectionInfo info, Header2 versionsHeader) throws EasException{
		
		// Pick the last server version that is also supported locally
		String supportedVersions = versionsHeader.getValue();
 		String[] versions = supportedVersions.split(",");
 		
 		String selectedVersion = null;
 		
 		// The server's order decides, since a later match replaces an earlier one: with server
 		// list 2.5,12.0,14.1 and local support for 2.5 and 12.0, the result is 12.0. Entries are
 		// compared exactly as split, without trimming.
 		for(int i1 = 0; i1 < versions.length; i1++){
 			for(int i2 = 0; i2 < ActiveSyncConnectionInfo.SUPPORTED_VERSIONS.length; i2++){
 				if(versions[i1].equals(ActiveSyncConnectionInfo.SUPPORTED_VERSIONS[i2])){
 					selectedVersion = versions[i1];
 				}
 			}
 		}
 		
 		if(selectedVersion == null){
 			throw new EasException(22, "No supported EAS versions: " + supportedVersions);
 		}
 		
 		// Set the version to use
 		info.setProtocolVersion(selectedVersion);
		
	}
		
}
