/*
 * Sends the first Provision request, whose body names only the provisioning content type, and
 * decodes the reply into a new PolicyHolder. A 400 status or a decode that returns false yields
 * null instead of throwing. Any other error status throws through checkStatus.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.CloseableEntity;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.policy.PolicyDecoder;
import com.pelvitec.policy.PolicyHolder;
import com.pelvitec.wbxml.WbxmlWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * A task that sends the initial Provision request, taking the server up on the
 * provisioning challenge.
 * 
 *
 */
public class CanProvisionTask extends ServiceTask {

	
	@Override
	public PolicyHolder execute() throws EasException
	{
		WbxmlWriter w = new WbxmlWriter();
		try {
			w.startTag(901);
			w.startTag(902);
			w.startTag(903);
			w.writeTag(904, getService().getSettings().getProvisioningContentType());
			w.endTag().endTag().endTag().endDocument();
		}
		catch (IOException e) {
			throw new EasException(11, e);
		}
		
		getLogger().verbose("CanProvisionTask", "sending provision request");
		EasResponse response = sendRequest("Provision", w.toBytes());
		getLogger().verbose("CanProvisionTask", "response: "+response);
		try {
		    // Checked before checkStatus, so that this status yields null rather than an
		    // exception.
		    if (400 == response.getStatus())
		    {
		        // an error 400 yields no policies
		        return null;
		    }
			checkStatus(response.getStatus());
			InputStream entityContent = (InputStream) response.getEntity().getContent();
			if (entityContent == null)
				throw new EasException(18, "Response InputStream is null");
			
			PolicyDecoder parser = new PolicyDecoder();
			try {
				// When the decoder reports nothing, the result is null rather than an empty
				// holder.
				if (!parser.decode(entityContent)) {
				    return null;
				}
			}
		    catch(IOException e)
		    {
		        throw new EasException(10, e);
            }
			return parser.getHolder();
		}
		finally {
			// Runs after every return, including the null ones and thrown errors, so the entity is
			// always closed.
			CloseableEntity entity = response.getEntity();
			if (entity != null)
				entity.close();
		}
	}	
}
