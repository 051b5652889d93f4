/*
 * Turns the outcome of a scheduled connectors request into callbacks for the UI. A profile-update
 * task posts the shared callback only when its result is PROFILE_UPDATE. Any other task type, on
 * success, reads two lists from the task's result map, records them on the dispatcher and posts
 * fresh connector settings. On failure, the shared callback gets the result code and, when
 * available, an error code before it is posted.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.config.FeedSettings;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ListPair;
import com.pelvitec.contacts.TaskListener;

import java.util.List;
import java.util.logging.Level;

class ConnectorsResultListener implements TaskListener {
	final ConnectorsRequestListener requester;
	final Z7ServiceCallback callback;
	
	ConnectorsResultListener(ConnectorsRequestListener r, Z7ServiceCallback c) {
		requester = r;
		callback = c;
	}
	
	@Override
	public void onResult(Task task, ResultCode resultCode) {
		
		if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7Servant", "----------> notifyCoreTaskListener Task:"
		+task
		+ " result:"
		+resultCode
		+ "   handler:"+requester.servant.handler);
		
		if (task.getType() == TaskType.SEND_UPDATE_PROFILE) {
			if (resultCode == ResultCode.PROFILE_UPDATE) {
				callback.setResultCode(resultCode.getCode());
				CallbackDispatcher.postServiceCallback(callback);
			}
		} else {
			if (ResultCode.isSuccess(resultCode)) {
				IntArrayMap params = task.getIntMap(10009);
				List an = params.getList(36);
				List vn = params.getList(27);
				requester.servant.notifyConnectorsReceived(requester.accounts, an, vn);
				ListPair lp = requester.servant.engine.getConnectors(requester.accounts);
				// The last FeedSettings flag is true only when the account list is the very same
				// object as ServiceAdapter.connectorTypesType5, since == compares identity, not
				// contents.
				CallbackDispatcher.postConnectorsCallback(new FeedSettings(lp.getLeft(), lp.getRight(), requester.accounts == ServiceAdapter.connectorTypesType5));
			}
			else {
				callback.setResultCode(resultCode.getCode());
				if (task.getProperty(10009) instanceof Address) {
					Address msg = (Address)task.getProperty(10009);
					// The error code is the hash of the Address value, not the value itself.
					callback.setErrorCode(msg.getValue().hashCode());
				}
				CallbackDispatcher.postServiceCallback(callback);
			}
		}
	}
}
