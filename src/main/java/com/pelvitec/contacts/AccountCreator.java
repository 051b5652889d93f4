/*
 * Constructing a creator starts a background thread that asks the task scheduler for available
 * connectors, and it also arms a 60-second timer. When that task succeeds, onResult copies the
 * first connector map and passes it to a second background thread. That thread merges the stored
 * credentials into the map, sets entry 89 to true and sends the map through the CallbackDispatcher
 * singleton. A failed task, an empty connector list, a state change with id 4 or 7, or the timer
 * firing each end the flow by setting expired, which isExpired reports.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

import java.util.List;
import java.util.Timer;
import java.util.logging.Level;

public class AccountCreator implements TaskListener, StateListener {
	/**
	 * Static, so all creators share it; each constructor replaces it, and logging uses the tag of
	 * the most recently built creator.
	 */
	private static String					tag = "Z7ClientAccountCreator";
	
	
	private final TaskScheduler 			taskManager;
	
	boolean expired;
	
	private Timer timer;
	
	List									connectors;
	
	protected IntArrayMap					credentials;
	
	public AccountCreator
	(
		TaskScheduler					taskManager,
		List							connectors,
		String							tag,
		IntArrayMap						credentials
	)
	{	
		this.taskManager 		= taskManager;
		this.connectors				= connectors;
		AccountCreator.tag		= tag;
		this.credentials		= credentials;
		
		// Neither call blocks: loading runs on a new CreatorThread and the timer only schedules a
		// task, so the constructor returns at once.
		startLoading();
		restartTimer();
	}
	
	public synchronized boolean isExpired()  {
		return expired;
	}
	
	public synchronized void cancelTimer() {
		if(timer != null) {
			timer.cancel();
			timer=null;
		}
	}
	
	/**
	 * Any existing timer is cancelled first, so only one CreatorTimeoutTask is ever pending; it
	 * sets expired 60000 ms after the latest restart.
	 */
	public synchronized void restartTimer() {
		if(timer != null) {
			cancelTimer();
		}
		timer = new Timer();
		timer.schedule(new CreatorTimeoutTask(this), 60000); // 60 sec;
	}
	
	@Override
	public void onStateChanged(final int id, final boolean stateon) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, tag, "ResponseListener id:"+id+" proceed:"+stateon);
		}
		
		// Only ids 4 and 7 end the creation; other ids are logged and ignored.
		switch(id) {
		case 4:
		case 7:
			markFinished(null);
			break;
		}
	}	

	@Override
	public void onStateChangedDetail(final int id, final boolean stateon, String info) {
	}
		
	private void startLoading() {
		runAsync(ACTION_GETCONNECTORS, null);
	}

	private void runAsync(final int action, final Object obj) {
		new CreatorThread(this, action, obj).start();
	}
	
	void fetchConnectors(List connectors) {
		
		Task task = new Task(TaskType.GET_AVAILABLE_CONNECTORS, null);
		task.setListener(this);
		task.setFlags(3);
		
		taskManager.submitUpdateWithListener(task, true, connectors);
	}
	
	void sendAccountRequest(final IntArrayMap connectorMap) {
		
		// Credentials are merged before entry 89 is written, so a credential stored under key 89
		// is overwritten by true.
		addCredentials(connectorMap);
		connectorMap.put(89,  Boolean.valueOf(true));
		
		CallbackDispatcher.getInstance().sendCommand(connectorMap, this);
	}
	
	public void addCredentials(IntArrayMap map) {
		if (credentials != null) {
			map.putAll(credentials);
		}
	}

	
	@Override
	public void onResult(Task task, ResultCode status) {
		
		TaskType type = task.getType();
		
		
		Object obj = task.getProperty(10009);
		Address adderr = null;
		
		// Property 10009 becomes the error address only when it holds an Address; for any other
		// type adderr stays null.
		if(obj != null && obj instanceof Address) {
			adderr = (Address)obj;
		}
		
		if (type == TaskType.GET_AVAILABLE_CONNECTORS && 
				ResultCode.isSuccess(status)) {

			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, tag
						, "Get Connectors Done."); 
			}
		
			// On success the same property is read as an int map whose list under key 36 holds
			// connector maps; only the first is used, and it is copied so the request can add
			// entries without changing the task's map.
			List connectorsList = task.getIntMap(10009).getList(36);
			
			if(connectorsList != null && connectorsList.size() > 0) {
				IntArrayMap connectorMap = (IntArrayMap)connectorsList.get(0);
				runAsync(ACTION_VALIDATECONNECTOR, new IntArrayMap(connectorMap));
				return;
			}
			// A successful task that returned no connectors is reported as NO_CONNECTORS.
			adderr = new Address(ErrorCodes.NO_CONNECTORS);
		}
		
		// Every path except starting validation ends here, including failed results and task types
		// other than GET_AVAILABLE_CONNECTORS.
		markDone(adderr);
	}

	
	public void markDone(Address err) {
		expired = true;			
	}
	
	public void markFinished(Address err) {
		expired = true;			
	}
	
	public void markExpired() {
		expired = true;			
	}
	
	
	//Actions
	static final int ACTION_GETCONNECTORS = 4;
	/**
	 * Action codes passed to CreatorThread to choose which step it runs.
	 */
	static final int ACTION_VALIDATECONNECTOR = 6;
}
