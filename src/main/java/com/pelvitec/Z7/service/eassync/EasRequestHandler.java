/*
 * Handles service-state requests by storing each setting as a range on the account passed to the
 * base router.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.service.settings.MessageRouter;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.provisioning.TransportAddress;

public class EasRequestHandler extends MessageRouter {

	public EasRequestHandler(ClientCore core, EasAccount account,
			TransportAddress transportAddress) {
		super(core, account, transportAddress);
	}

	@Override
	public ResultCode setServiceState(short code, byte setting) {
		// The byte is sign-extended to short, so -1 stays -1. Nothing from setRange is checked;
		// SUCCESS returns unless it throws.
		account.setRange(code, (short)setting);
		return ResultCode.SUCCESS;
	}

}
