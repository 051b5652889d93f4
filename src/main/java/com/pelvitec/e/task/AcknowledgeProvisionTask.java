/*
 * Acknowledges a provisioning policy by sending a Provision request that carries the policy id
 * from the held PolicyHolder. The reply is decoded with the decoder given that same holder. If the
 * decoded policy newly requires a remote wipe that the earlier policy did not, the held holder is
 * replaced and a second acknowledgement is sent, this time with the extra wipe element. When
 * decoding reports false, the original holder is returned.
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
 * A task that sends the Provision request to acknowledge a batch of
 * policies.
 *
 */
public class AcknowledgeProvisionTask extends ServiceTask {
	
	/**
	 * Read by sendAcknowledgeRequest for the policy id and the wipe flag. It is replaced before
	 * the second request, so that request reflects the new policy.
	 */
	private PolicyHolder policyHolder;
	
	public AcknowledgeProvisionTask() {}
	
	public AcknowledgeProvisionTask(PolicyHolder policyHolder) {
		this.policyHolder = policyHolder;
	}
	
	@Override
	public PolicyHolder execute() throws EasException
	{
	    // Captured before decoding, because the decoder is handed this holder. For example, false
	    // here and true after decoding triggers the wipe acknowledgement.
	    boolean prevWipe = (policyHolder.getPolicy() != null) && policyHolder.getPolicy().isRequireRemoteWipe();
	    
		getLogger().verbose("AcknowledgeProvisionTask", "sending acknowledge policies request");
		EasResponse response = sendAcknowledgeRequest();
		getLogger().verbose("AcknowledgeProvisionTask", "response: "+response);
		PolicyHolder policies = policyHolder;
		try {
			checkStatus(response.getStatus());
			InputStream entityContent = (InputStream) response.getEntity().getContent();
			// A missing stream is reported as code 18 instead of being passed to the decoder.
			if (entityContent == null)
				throw new EasException(18, "Response InputStream is null");
			
			PolicyDecoder parser = new PolicyDecoder();
			parser.setHolder(policyHolder);
			try {
				// If decode returns false, policies stays as the held holder.
				if (parser.decode(entityContent)) {
					policies = parser.getHolder();
	
                    // When the decoded policy newly requires a wipe, acknowledge again
                    // including the remote wipe status.
                    if ((policies != null) && (policies.getPolicy() != null) && policies.getPolicy().isRequireRemoteWipe() && !prevWipe) {
                        policyHolder = policies;
                        getLogger().verbose("AcknowledgeProvisionTask", "sending acknowledge policies request (wipe)");
                        EasResponse wipeResponse = sendAcknowledgeRequest();
                        getLogger().verbose("AcknowledgeProvisionTask", "response: "+wipeResponse);
                    }
				}
			}
		    catch(IOException e)
		    {
		        // Read failures while decoding become code 10.
		        throw new EasException(10, e);
            }
		}
		finally {
			// The first response's entity is closed whether decoding succeeds or throws.
			CloseableEntity entity = response.getEntity();
			if (entity != null)
				entity.close();
		}
		return policies;
	}
	
	private EasResponse sendAcknowledgeRequest() throws EasException {
		WbxmlWriter w = new WbxmlWriter();
		try {
			w.startTag(901);
			w.startTag(902);
			w.startTag(903);
			w.writeTag(904, getService().getSettings().getProvisioningContentType());
			w.writeTag(905, policyHolder.getPolicyId());
			w.writeTag(907, "1");
			w.endTag().endTag();
			// The extra element is written only when the held policy requires a remote wipe, and
			// that is what makes the second request differ from the first.
			if ((policyHolder.getPolicy() != null) && policyHolder.getPolicy().isRequireRemoteWipe()) {
			    w.startTag(908);
			    w.writeTag(907, "1");
			    w.endTag();
			}
			w.endTag().endDocument();
		}
		catch (IOException e) {
			// Failures while writing the body become code 11.
			throw new EasException(11, e);
		}
		
		return sendRequest("Provision", w.toBytes());
	}

}
