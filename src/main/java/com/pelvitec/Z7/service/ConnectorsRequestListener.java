/*
 * Handles the end of an earlier task by either reporting that a SIM card is required or scheduling
 * a request for the available connectors. One provisioning-connectors callback is built per
 * result; it is posted at once with the SIM error, or handed to a ConnectorsResultListener that
 * fills and posts it when the scheduled task finishes.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.R;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.TaskListener;

import java.util.List;
import java.util.logging.Level;

class ConnectorsRequestListener implements TaskListener {
	final CallbackDispatcher servant;
	final List accounts;
	
	ConnectorsRequestListener(CallbackDispatcher s, List la) {
		servant = s;
		accounts = la;
	}
	
	@Override
	public void onResult(Task task, ResultCode resultCode) {

		// A session id of 0 counts as no live session, so only an active connection with a real
		// session is flagged for reset.
		if(servant.connectionState.isActive() && servant.connectionState.getSession().getId()!= 0) {
			servant.connectionState.setResetRequired(true);
		}

		Z7ServiceCallback callback = new Z7ServiceCallback(CallbackType2.Z7_CALLBACK_PROVISIONING_CONNECTORS);

		// Without a sim card no connectors are requested; the UI is told instead.
		if((!servant.engine.getClientConfig().isEnabled()) 
				&&  ! servant.engine.isConnected()
				&& servant.engine.getServerInfo().isSimCardRequired()){
			if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "Z7Servant", "No sim card inserted, notifying UI");
			callback.setErrorText(servant.engine.getContext().getResources().getString(R.string.sim_required));
			callback.setResultCode(ResultCode.NO_SIM_CARD.getCode());
			CallbackDispatcher.postServiceCallback(callback);
		}
		else {		
			Task t = new Task(TaskType.GET_AVAILABLE_CONNECTORS, null);
			t.setListener(new ConnectorsResultListener(this, callback));
			t.setFlags(3);
			// Property 1 of the finished task is cast to a list and submitted with the new task,
			// so the follow-up request carries what the earlier task held.
			servant.scheduler.submitUpdateWithListener(t, true, (List) task.getProperty(1));
			if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7Servant", "Task submitted: " + t.getTaskId());		
		}
	}
	
}
