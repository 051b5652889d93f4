/*
 * Runs the service's background work as numbered tasks. Each submit method builds a Task with
 * typed properties, and submitTask stores it in the id-keyed map and hands a Message carrying that
 * id to the service host's task runner; while no runner exists, it retries after 500 ms. The
 * Handler built on the given Looper calls handleMessage, which looks the id up again and lets
 * processTask run the type dispatch in runTask. A task that calls markWait stays in the map until
 * onTaskResult or a TIMEOUT task finishes it; any other task is finished at once from the result
 * left in property 10003. Sync package processing is gated by one static TaskThrottle, acquired in
 * submitStartSync and released in finishSync or when processing a package fails.
 */
package com.pelvitec.Z7.service.scheduler;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.common.Z7Constants;
import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.LogFileHelper;
import com.pelvitec.Z7.service.ServiceStatus;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eas.account.AcknowledgePoliciesTask;
import com.pelvitec.Z7.service.eas.account.DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.account.EasTask;
import com.pelvitec.Z7.service.eas.account.FetchItemTask;
import com.pelvitec.Z7.service.eas.account.ProvisioningTask;
import com.pelvitec.Z7.service.notification.EmailStatusBarNotifier;
import com.pelvitec.Z7.service.persistence.CalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.ContactSyncStore;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.StoreTask;
import com.pelvitec.Z7.service.persistence.SyncMapDataStore;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.settings.GeneralSettings;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.ClientCoreProvisioningContentHandler;
import com.pelvitec.contacts.ConnectionManager;
import com.pelvitec.contacts.StateListener;
import com.pelvitec.contacts.ResourceContentHandler;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.collection.Address;
import com.pelvitec.eas.EasException;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.settings.SettingsHandler;
import com.pelvitec.settings.SettingsOperations;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.IntStringKey;
import com.pelvitec.sync2.MailSyncServiceInfo;
import com.pelvitec.sync2.PartialSyncDataInfo;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncCallback;
import com.pelvitec.sync2.SyncContentHandlerImpl;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.transfer.DataTransferTask;
import com.pelvitec.transfer.DownloadListener;
import com.pelvitec.transfer.Chunk;
import com.pelvitec.transfer.TransferListener;
import com.pelvitec.transfer.TransferService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Implements Handler.Callback so the Handler built in the constructor passes every message it
 * dispatches to handleMessage.
 */
public class TaskScheduler implements Handler.Callback {
	/**
	 * Types that runTask routes to runEasTask; a task of one of these types must also be an
	 * EasTask, or runEasTask returns UNSUPPORTED.
	 */
	private static final Set easTaskTypes = EnumSet.of(
			TaskType.EAS_VALIDATE_ACCOUNT,
			TaskType.EAS_DOWNLOAD_POLICIES,
			TaskType.EAS_ACKNOWLEDGE_POLICIES,
			TaskType.EAS_FOLDER_SYNC,
			TaskType.EAS_SYNC_CONTENT,
			TaskType.EAS_SEND_EMAIL,
			TaskType.EAS_FETCH_ITEM,
			TaskType.EAS_SIMPLE_TASK,
			TaskType.EAS_CHAINED_TASK,
			TaskType.EAS_GAL_TASK);

	/**
	 * Static, so one throttle gates sync package processing across all scheduler instances, and
	 * every use synchronizes on the throttle itself. submitStartSync acquires a slot; finishSync,
	 * or the failure path of START_PROCESS_SYNC_DATA, releases it and schedules the next queued
	 * task.
	 */
	private static TaskThrottle syncPriorityQueue = new TaskThrottle();

	/**
	 * syncLock and syncNotified let cancelTasksFor wait up to 2 s for a CHECK_EMAIL task to run.
	 * The CHECK_EMAIL branch sets the flag and calls notifyAll under the lock, and cancelTasksFor
	 * clears the flag when it is done.
	 */
	private final Object syncLock = new Object();
	private boolean syncNotified;

	private Context appContext;

	/**
	 * Holds every task accepted by addTask until it is finished, cancelled or cleared, including
	 * tasks kept after markWait while they wait for a reply. The Integer task ids used as keys are
	 * also the Message.what values and the reply tokens.
	 */
	protected final ConcurrentHashMap tasks; // main task map, keyed by task id
	/**
	 * Supplies the context, task runner, gateway, connection manager and the other services that
	 * the task branches call.
	 */
	private final ClientCore serviceHost;
	/**
	 * Response listener for profile updates that carry none of their own, and for contact
	 * searches.
	 */
	public ResponseListener defaultListener = new SendFailureObserver(this);

	private UpgradeConfiguration upgradeGate;
	ServiceStatus service;

	public void setService(ServiceStatus service) {
		this.service = service;
	}

	/**
	 * Messages obtained in submitTask target this handler, and scheduleTask posts its delayed
	 * runnables on it, so both run on the constructor's Looper.
	 */
	private volatile Handler handler;

	public Handler getHandler() {
		return handler;
	}

	/**
	 * appContext is read once from the profile. A null context only logs a warning; the context is
	 * used later when LOG_SYSTEM_INFORMATION checks for accounts.
	 */
	public TaskScheduler(Looper l, ClientCore profile) {
		serviceHost = profile;
		handler = new Handler(l, this);
		tasks = new ConcurrentHashMap();
		appContext = serviceHost.getContext();
		if (appContext == null && Z7Logger.isLoggable(Level.WARNING)) {
			Z7Logger.log(Level.WARNING, "Scheduler", "Context not set in Scheduler.");
		}
	}

	/**
	 * Can be replaced at any time; each later runTask call consults the gate current at that
	 * moment.
	 */
	public void setUpgradeGate(UpgradeConfiguration upgradeGate) {
		this.upgradeGate = upgradeGate;
	}

	/**
	 * msg.what carries the task id set in submitTask. A missing id means the task was cancelled,
	 * cleared or finished before the message arrived. Returning false then hands the message to
	 * the Handler's own handleMessage, which does nothing for the plain Handler built in the
	 * constructor.
	 */
	@Override
	public boolean handleMessage(final Message msg) {

		Task t = (Task) tasks.get(Integer.valueOf(msg.what));
		if (t == null) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "Scheduler", "handleMessage: task missing with id, probably cancelled " + msg.what);
			}
			return false;
		}
		processTask(t);
		return true;
	}

	/**
	 * Maps runTask's action codes to names for logging: 1 is done and 5 is cancel.
	 */
	private String actionResultName(int res) {
		switch (res) {
		case 5:
			return "RUN_ACTION_CANCEL";
		case 1:
			return "RUN_ACTION_DONE";
		}
		return "RUN_ACTION_UNKNOWN";
	}

	/**
	 * Runs one task and decides its fate from the action that runTask returns. With action 1, a
	 * waiting task stays in the map for onTaskResult, and any other task is finished with the
	 * result in property 10003. Any other action drops the task from the map without telling its
	 * listener. If runTask throws an exception, the task is finished with the result that
	 * Address.fromException derives, so the listener still hears of the failure.
	 */
	private void processTask(final Task task) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Scheduler", "process(" + task.getTaskId() + ")");
		}

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", dumpTasks());
		}

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", "[Scheduler] Queue: " + task);
		}

		int runResult = -1;
		try {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "Scheduler", "[processQueue] Executing SDTask " + task);
			}
			runResult = runTask(task);

			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "Scheduler", "[processQueue] SDTask " + task + " execution success (" + actionResultName(runResult) + ") "
						+ (task.isWaiting() ? "keeping for later" : "removing"));
			}

			switch (runResult) {
			case 1:
				if (task.isWaiting()) {
					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE, "Scheduler", "[processQueue] task is in WAIT state, putting to m_waiting");
					}
				} else {
					// The value is read as a ResultCode or taken from an Address, with OK when it
					// is neither. runTask fills 10003 only when it is empty, so an earlier value
					// set by cancelTask or isUpgradeAllowed is used here.
					Object obj = task.getProperty(10003);
					ResultCode result = ResultCode.OK;
					if (obj instanceof ResultCode) {
						result = (ResultCode) obj;
					} else if (obj instanceof Address) {
						result = ((Address) obj).getResult();
					}
					finishTask(task, result);
				}
				break;
			default:
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "Scheduler", "[process] Removing cancelled task " + task);
				}
				// Action 5 only comes from a task whose status was not NONE; its listener is not
				// told.
				if (tasks.remove(task.getTaskId()) == null) {
					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.log(Level.SEVERE, "Scheduler", "[process] Task not found from all tasks " + task);
					}
				}
				break;
			}
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "Scheduler", "[process] SDTask " + task + " token:" + task.getTaskId() + " execution failed ", ex);
			}
			finishTask(task, Address.fromException(ex).getResult());
		}
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", "[process(" + task.getTaskId() + ")] Queue done.");
		}
	}

	/**
	 * Stores the task and reports whether it was accepted. When the type's allowRetry is set, the
	 * task is stored without any check. For any other type, a stored task for which isSimilarTo
	 * returns true blocks the add, and submitTask then sends no message. The whole check runs
	 * under the scheduler's lock, so two submissions cannot both pass it.
	 */
	private synchronized boolean addTask(final Task task) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", "addTask: " + task);
		}

		TaskType p = task.getType();
		boolean allowDups = p.allowRetry;

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", "Task " + task + " added to a queue of " + queueIds() + " " + allowDups);
		}
		if (allowDups) {
			tasks.put(task.getTaskId(), task);
		} else {
			boolean dup = false;
			Iterator iter;
			for (iter = tasks.values().iterator(); iter.hasNext();) {
				Task t = (Task) iter.next();
				if (t.isSimilarTo(task)) {
					dup = true;
					break;
				}
			}

			if (dup) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "Scheduler", "task already in queue " + task);
				}
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "Scheduler", dumpTasks());
				}
				return false;
			} else {
				tasks.put(task.getTaskId(), task);
			}
		}
		return true;
	}

	/**
	 * Comma-separated ids of the stored tasks, with a trailing comma; used only in the log line of
	 * addTask.
	 */
	private String queueIds() {
		StringBuffer buff = new StringBuffer();
		buff.append('[');
		for (Iterator iter = tasks.values().iterator(); iter.hasNext();) {
			Task t = (Task) iter.next();
			buff.append(t.getTaskId()).append(',');
		}
		buff.append(']');
		return buff.toString();
	}

	/**
	 * Builds a TIMEOUT task for the same account that refers to the given task's effective id and
	 * schedules it after the delay. When it runs, runTask reports a TIMEOUT error through
	 * onTaskResult for the task it finds under that id.
	 */
	public void scheduleTimeout(Task task, long timeout) {
		Task timeoutTask = new Task(TaskType.TIMEOUT, task.getAccount());
		timeoutTask.setReference(task.getEffectiveId());
		scheduleTask(timeoutTask, timeout);
	}

	/**
	 * Same as submitTask with the result dropped, so a rejected duplicate shows only in the log.
	 */
	public synchronized void submit(final Task task) {
		submitTask(task);
	}

	/**
	 * Without a task runner yet, the task is retried through scheduleTask after 500 ms, and true
	 * is returned even though nothing was added. runTask executes only a task whose status is
	 * NONE, and resetStatus is called before every add.
	 */
	public synchronized boolean submitTask(final Task task) {
		if (serviceHost.getTaskRunner() == null) {
			scheduleTask(task, 500L);
			return true;
		}
		task.resetStatus();

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", "Submitting Task: " + task + "; listener: " + task.getListener());
		}
		boolean added = addTask(task);

		if (added) {
			// The message's what is the task id that handleMessage uses to find the task. The task
			// runner receives it wrapped with the account and both flags, with no delay.
			Message msg = Message.obtain(handler, task.getTaskId());

			serviceHost.getTaskRunner().schedule(new TaskMessage(task.getAccount(), task.hasFlagOne(), task.hasFlagTwo(), msg), 0L);
		}

		return added;
	}

	/**
	 * A delay of zero or less submits at once. Otherwise the task is posted to run after that many
	 * milliseconds of SystemClock.uptimeMillis, which does not count deep sleep. The task does not
	 * enter the map here, so getTask and cancelTask cannot reach it through this method.
	 */
	public void scheduleTask(final Task task, long timeout) {
		if (timeout <= 0) {
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "Scheduler", "Submitting a timed task immediately " + task);
			}
			submit(task);
		} else {
			task.resetStatus();
			handler.postAtTime(new RunTaskRunnable(this, task), SystemClock.uptimeMillis() + timeout);
		}
	}

	/**
	 * Drops every entry without cancelling tasks or notifying listeners; messages already queued
	 * for those ids then find nothing in handleMessage.
	 */
	public synchronized void clearTasks() {
		tasks.clear();
	}

	public synchronized Task getTask(int token) {
		return (Task) tasks.get(token);
	}

	/**
	 * Returns the first stored task whose effective id equals refId, or null. The map's iteration
	 * order is unspecified, so with several matches any one of them may be returned.
	 */
	public synchronized Task findTaskByRefId(final int refId) {
		Task task = null;
		for (Iterator iter = tasks.values().iterator(); iter.hasNext();) {
			task = (Task) iter.next();
			if (task.getEffectiveId() == refId) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "Scheduler", "found reference id " + refId + " for task " + task);
				}
				return task;
			} else
				task = null;
		}
		return task;
	}

	/**
	 * Returns the first stored task for which isSimilarTo holds against the probe, or null;
	 * callers pass a freshly built probe task of the type they are looking for.
	 */
	private synchronized Task findSimilarTask(Task queryTask) {
		Task task;
		for (Iterator iter = tasks.values().iterator(); iter.hasNext();) {
			task = (Task) iter.next();
			if (task.isSimilarTo(queryTask)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Looks the token up as a task id first and then as a reference id. A task that is found is
	 * marked cancelled, gets CANCELED in property 10003, leaves the map and has its pending
	 * handler messages removed. Its listener is not notified here, and a later onTaskResult or
	 * finishTask for it finds nothing. Returns null when neither lookup matches.
	 */
	public synchronized Task cancelTask(final int token) {
		Task task = (Task) tasks.get(token);
		if (task == null) {
			task = findTaskByRefId(token);
		}
		if (task != null) {
			task.cancel();
			task.setProperty(10003, ResultCode.CANCELED);
			tasks.remove(task.getTaskId());
			handler.removeMessages(task.getTaskId());
		} else {
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "Scheduler", "Task " + token + " cannot be canceled");
			}
		}
		return task;
	}

	/**
	 * Cancels the account's queued CHECK_EMAIL tasks and all of its EAS_SYNC_CONTENT tasks.
	 * toFolderId is compared with the short in property 10006, which submitCheckForUpdates2 fills
	 * with the requested service, and 0 selects every CHECK_EMAIL task. Locks are taken as
	 * syncLock first and then this. The wait releases syncLock, so the CHECK_EMAIL branch in
	 * runTask can enter it meanwhile.
	 */
	public void cancelTasksFor(Account2 account, int toFolderId) {
		// We need to wait a bit until check update task tries to run.
		synchronized (syncLock) {
			// Waits up to 2000 ms unless a CHECK_EMAIL task has already set syncNotified. An
			// interrupt only prints its stack trace, and the cancelling goes on.
			if (!syncNotified) {
				try {
					syncLock.wait(2000);
				} catch (InterruptedException iex) {
					iex.printStackTrace();
				}
			}
			synchronized (this) {
				// Ids are collected in a first pass and then cancelled one by one through
				// cancelTask in a second pass.
				final LinkedList toRemove = new LinkedList();
				Task task;
				boolean add = false;
				for (Iterator iter = tasks.values().iterator(); iter.hasNext();) {
					task = (Task) iter.next();
					add = false;
					if (task.getType() == TaskType.CHECK_EMAIL
							&& (toFolderId == 0 || toFolderId == task.getShort(10006, (short) -1))) {
						add = true;
					} else if (task.getType() == TaskType.EAS_SYNC_CONTENT) {
						add = true;
					}

					if (add) {
						if (task.getAccount().equals(account))
							toRemove.add(Integer.valueOf(task.getTaskId()));
					}
				}

				for (Iterator iter = toRemove.iterator(); iter.hasNext();) {
					int taskId = ((Integer) iter.next()).intValue();
					cancelTask(taskId);
				}
			}
			// Reset so the next call waits again until another CHECK_EMAIL task runs.
			syncNotified = false;
		}
	}

	/**
	 * Cancels every queued task of the account.
	 */
	public synchronized void removeAccount(Account2 account) {
		// account must not be null; a task whose account is null never matches.
		final LinkedList toRemove = new LinkedList();
		for (Iterator iter = tasks.values().iterator(); iter.hasNext();) {
			Task task = (Task) iter.next();
			if (account.equals(task.getAccount()))
				toRemove.add(Integer.valueOf(task.getTaskId()));
		}
		for (Iterator iter = toRemove.iterator(); iter.hasNext();)
			cancelTask(((Integer) iter.next()).intValue());
	}

	/**
	 * Wraps settings objects for a later SETTING_SYNC run. That run drains each SettingsHandler
	 * and commits each SettingsOperations in vector order, and only logs objects of any other
	 * type.
	 */
	public Task submitSettingSync(Vector settings) {
		Task t = new Task(TaskType.SETTING_SYNC, null);
		t.setProperty(1, settings);
		t.setFlags(1);
		submit(t);
		return t;
	}

	/**
	 * Schedules LOG_SYSTEM_INFORMATION 15 minutes ahead (1000 * 60 * 15 = 900000 ms). The run logs
	 * the system info and calls this method again, so the report repeats every 15 minutes until a
	 * run finds no accounts.
	 */
	public int submitSystemInfo() {
		Task task = new Task(TaskType.LOG_SYSTEM_INFORMATION, null);
		scheduleTask(task, 1000 * 60 * 15);
		return task.getTaskId();
	}

	/**
	 * A REFRESH_DATA run calls finish on each active service task of the account and then sets its
	 * lastUpdate to 0.
	 */
	public int submitRefresh(final Account2 account, final TaskListener l) {
		Task t = new Task(TaskType.REFRESH_DATA, account);
		t.setListener(l);
		t.setFlags(3);
		submit(t);
		return t.getTaskId();
	}

	public int submitDefaultProfileUpdate(final Account2 account) {
		return submitProfileUpdate(account, null, null, false);
	}

	/**
	 * Flags become 3 when force is set and 1 otherwise. A null rpl leaves property 1 empty, so
	 * runTask falls back to defaultListener. A null account sends the update with account byte 0
	 * and no address.
	 */
	public int submitProfileUpdate(final Account2 account, final ResponseListener rpl, final TaskListener l, final boolean force) {
		Task task = new Task(TaskType.SEND_UPDATE_PROFILE, account);
		task.setFlags(1 | (force ? 2 : 0));
		if (rpl != null)
			task.setProperty(1, rpl);
		if (l != null)
			task.setListener(l);
		submit(task);
		return task.getTaskId();
	}

	/**
	 * Replaces any queued profile update. A similar SEND_UPDATE_PROFILE task is first finished as
	 * CANCELED, which removes it and notifies its listener; this also keeps addTask's similarity
	 * check from rejecting the new one. A forced update without an account is then submitted, with
	 * a TaskSendObserver around refreshTask as its response listener. The returned id is
	 * refreshTask's, not that of the update task.
	 */
	public int submitUpdateWithListener(Task refreshTask, boolean isExclusive, List accountProperties) {
		TaskSendObserver holder = new TaskSendObserver(this, refreshTask, accountProperties, isExclusive);

		Task similarTask = findSimilarTask(new Task(TaskType.SEND_UPDATE_PROFILE, null));
		if (null != similarTask) {
			finishTask(similarTask, ResultCode.CANCELED);
		}

		submitProfileUpdate(null, holder, refreshTask.getListener(), true);
		return refreshTask.getTaskId();

	}

	/**
	 * Property 1 carries the request map; runTask reads the account byte from key 54 and the
	 * transport address from keys 16 and 17. Property 3 carries the state listener. A timeout task
	 * scheduled 135000 ms (135 s) after submission reports TIMEOUT through onTaskResult when it
	 * runs.
	 */
	public int submitRegisterEndpoint(final IntArrayMap ipl, final Account2 account, StateListener l) {

		Task task = new Task(TaskType.REGISTER_ENDPOINT, account);
		task.setProperty(1, ipl);
		task.setProperty(3, l);
		task.setListener(serviceHost.getGateway());

		task.setFlags(3);

		submit(task);

		scheduleTimeout(task, 135000L);
		return task.getTaskId();

	}

	/**
	 * Uses the same pattern as submitRegisterEndpoint: the map in property 1, the state listener
	 * in property 3, and a 135 s timeout task. runTask reads the UI mode from key 10, with 1 as
	 * the default, and passes on the value under key 22.
	 */
	public int submitLookupService(final IntArrayMap ipl, final Account2 account, StateListener l) {
		Task t = new Task(TaskType.LOOKUP_SERVICE, account);
		t.setProperty(1, ipl);
		t.setProperty(3, l);
		t.setFlags(3);
		t.setListener(serviceHost.getGateway());
		submit(t);

		// Scheduling a timeout for the task.
		scheduleTimeout(t, 135000L);

		return t.getTaskId();
	}

	/**
	 * The task id exists as soon as the Task is built, so the ValidateUrlCallback in property 3
	 * can hold it before submission. runTask sends the URL found under key 24 of the map.
	 */
	public int submitValidateUrl(final IntArrayMap ipl) {
		Task t = new Task(TaskType.VALIDATE_URL, null);
		t.setProperty(1, ipl);
		int id = t.getTaskId();
		t.setProperty(3, new ValidateUrlCallback(this, id));
		t.setListener(serviceHost.getGateway());
		t.setFlags(3);
		submit(t);
		return t.getTaskId();
	}

	public int submitLoginDefault(final Account2 account) {
		return submitLogin(account, false);
	}

	/**
	 * Property 1 holds the override flag as a Boolean. runTask reads it as a Boolean only when
	 * getIntMap(1) returns null and then sends the account's stored fields; when getIntMap(1)
	 * returns a map, that map is sent instead.
	 */
	public int submitLogin(final Account2 account, final boolean override) {
		Task task = new Task(TaskType.LOGIN, account);
		task.setProperty(1, Boolean.valueOf(override));
		task.setListener(serviceHost.getGateway());
		task.setFlags(3);
		submit(task);
		return task.getTaskId();
	}

	/**
	 * The nack byte is boxed into property 1 and read back as a Byte when the NACK_DETAILS branch
	 * sends it with the account's id and address.
	 */
	public int submitNackDetails(final Account2 account, byte nack) {
		Task task = new Task(TaskType.NACK_DETAILS, account);
		task.setProperty(1, new Byte(nack));
		task.setFlags(1);
		task.setListener(serviceHost.getGateway());
		submit(task);
		return task.getTaskId();
	}

	/**
	 * Submits REMOVE_ACCOUNT, not LOGOUT. Its run clears the account's notifications when a
	 * notifier is given, sets account status 5, removes the native account from AccountManager,
	 * deletes the account and then logs it out.
	 */
	public int submitLogout(final Account2 account, EmailStatusBarNotifier notifier) {
		if (account == null) {
			// avoid a nasty NPE
			throw new IllegalArgumentException("can't logout a null account");
		}
		Task task = new Task(TaskType.REMOVE_ACCOUNT, account);
		if (notifier != null) {
			task.setProperty(15, notifier);
		}
		task.setFlags(0);
		task.setListener(serviceHost.getGateway());
		submit(task);
		return task.getTaskId();
	}

	/**
	 * For an EAS account, the PolicyFactory singleton is cleared right after submission, before
	 * the LOGOUT task itself has run.
	 */
	public int submitLogout(final Account2 account) {
		if (account == null) {
			// avoid a nasty NPE
			throw new IllegalArgumentException("can't logout a null account");
		}
		Task task = new Task(TaskType.LOGOUT, account);
		task.setFlags(3);
		task.setListener(serviceHost.getGateway());
		submit(task);

		if (account instanceof EasAccount) {
			PolicyFactory.getInstance().clear();
		}

		return task.getTaskId();
	}

	/**
	 * With isExclusive, removing the queued check keeps the new task from being rejected as
	 * similar, and the old one is dropped without notifying its listener. Flags are 3 when
	 * exclusive and 1 otherwise. The isAutomatic value in property 1 is what checkForUpgrade later
	 * reads as delayedStart.
	 */
	public int submitUpgradeCheck(final boolean hasNetwork, final boolean isAutomatic, final boolean isExclusive, final GeneralSettings gp,
			TaskListener l) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", "submitUpgradeCheck l:" + (l != null ? l.getClass().getName() : "null"));
		}
		if (isExclusive) {
			// Any upgrade check that is already queued is cancelled by its own task id.
			Task queuedUpgrade = findSimilarTask(new Task(TaskType.CHECK_FOR_UPGRADE, null));
			if (queuedUpgrade != null) {
				cancelTask(queuedUpgrade.getTaskId());
			}
		}
		Task task = new Task(TaskType.CHECK_FOR_UPGRADE, null);
		task.setProperty(1, Boolean.valueOf(isAutomatic));
		task.setProperty(2, Boolean.valueOf(hasNetwork));
		task.setProperty(3, gp);
		task.setFlags(1 | (isExclusive ? 2 : 0));
		task.setListener(l);
		submit(task);
		return task.getTaskId();
	}

	/**
	 * requested selects one service id for the CHECK_EMAIL run, and 0 means every active service
	 * of the account. cancelTasksFor matches on the same property 10006.
	 */
	public int submitCheckForUpdates2(final Account2 account, final short requested, TaskListener l) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", "submitCheckForUpdates(" + requested + ") l:" + (l != null ? l.getClass().getName() : "null"));
		}

		Task t = new Task(TaskType.CHECK_EMAIL, account);
		t.setProperty(1, account);
		t.setProperty(10006, Short.valueOf(requested));
		t.setListener(l);
		t.setFlags(3);
		submit(t);
		return t.getTaskId();
	}

	/**
	 * The immediate form of submitMailBodyDownloadDelayed, with a delay of 0.
	 */
	public int submitMailBodyDownload(OutputStream out, final Account2 account, long id, SyncMessage item, PartialSyncDataInfo op, int leaveOnServer, int size,
			boolean body, String key, TaskListener l) {
		return submitMailBodyDownloadDelayed(out, account, id, item, op, leaveOnServer, size, body, key, l, 0L);
	}

	public int submitMailBodyDownloadDelayed(OutputStream out, final Account2 account, long id, SyncMessage item, PartialSyncDataInfo op, int leaveOnServer, int size,
			boolean body, String key, TaskListener l, long timeout) {
		Task task;
		// EAS accounts fetch through a FetchItemTask and ignore out, leaveOnServer, size, body and
		// timeout. The window runs from the size received (op's requested size) to its full size; a
		// null op gives 0 for both.
		if (account instanceof EasAccount) {
			final int annotationType = op == null ? 0 : op.getRequestedSize();
			final int mimeType = op == null ? 0 : op.getFullSize();
			task = new FetchItemTask((SyncItemIdentifier) item, id, key, ((EasAccount) account).releaseSyncAdapter(), annotationType, mimeType, l);
			submit(task);
			return task.getTaskId();
		} else {
			// Other accounts carry every argument as a task property for the DOWNLOAD_MAIL_BODY
			// run, which hands the whole task to DataTransferTask.downloadMailBody: 14 item, 15
			// id, 13 op, 4 leaveOnServer, 5 size, 6 out, 12 body and 16 key.
			task = new Task(TaskType.DOWNLOAD_MAIL_BODY, account);
			task.setProperty(14, item);
			task.setProperty(15, new Long(id));
			task.setProperty(13, op);
			task.setProperty(4, new Integer(leaveOnServer));
			task.setProperty(5, new Integer(size));
			task.setProperty(6, out);
			task.setProperty(12, Boolean.valueOf(body));
			task.setProperty(16, key);
			task.setFlags(3);
			task.setListener(l);

			// A positive timeout delays the start by that many milliseconds of uptime;
			// scheduleTask would also submit at once for a delay of zero or less.
			if (timeout <= 0)
				submit(task);
			else
				scheduleTask(task, timeout);
			return task.getTaskId();
		}
	}

	/**
	 * A user request gets flags 3 and a background request flags 1. The run may submit a fresh
	 * task of this kind, passing its own hasFlagOne() as user, so a follow-up gets flags 3 when
	 * that is true and 1 otherwise.
	 */
	public int submitSendPendingChanges(final Account2 account, MailSyncServiceInfo not, boolean user) {
		Task task = new Task(TaskType.SYNC_SEND_PENDING_CHANGES, account);
		task.setProperty(2, not);
		if (user) {
			task.setFlags(3);
		} else {
			task.setFlags(1);
		}
		submit(task);
		return task.getTaskId();
	}

	/**
	 * The search text goes into property 2. The run asks for at most 25 full-detail results from
	 * offset 0 and waits for the reply under the task id.
	 */
	public int submitContactSearch(final Account2 account, String input, TaskListener l) {
		Task t = new Task(TaskType.CONTACT_SEARCH, account);
		t.setListener(l);
		t.setProperty(2, input);
		t.setFlags(3);
		submit(t);
		return t.getTaskId();
	}

	/**
	 * The run rotates log files only when property 1 holds a Context; anything else is logged and
	 * skipped.
	 */
	public int submitRollLogs(Context context) {
		Task t = new Task(TaskType.ROLL_LOGS, null);
		t.setFlags(0);
		t.setProperty(1, context);
		submit(t);
		return t.getTaskId();
	}

	/**
	 * The run calls the runnable inside runTask. An Exception from it turns the result into FAILED
	 * instead of reaching processTask's catch.
	 */
	public int submitRunnable(final Runnable pRunnable) {
		Task t = new Task(TaskType.RUNNABLE_TASK, null);
		t.setFlags(0);
		t.setProperty(1, pRunnable);
		submit(t);
		return t.getTaskId();
	}

	/**
	 * Property 10006 holds the service number, 3 the mode and 4 the silent flag. After changing
	 * the service, the run queues a SETTING_SYNC of the account's service handler.
	 */
	public int submitActivateService(final Account2 account, final int serviceNumber, final int mode, final boolean silent) {
		Task task = new Task(TaskType.ACTIVATE_SERVICE, account);
		task.setFlags(3);
		task.setProperty(10006, Integer.valueOf(serviceNumber));
		task.setProperty(3, Integer.valueOf(mode));
		task.setProperty(4, Boolean.valueOf(silent));
		submit(task);
		return task.getTaskId();
	}

	/**
	 * Executes one task and returns 1 to keep or finish it, or 5 to drop it. Only status NONE
	 * runs; any other status yields 5 with a warning. When isUpgradeAllowed refuses, the work is
	 * skipped and 1 is returned with UPGRADE_REQUIRED already in property 10003. Otherwise the
	 * branch for the task's type does the work. It either leaves a ResultCode in result or calls
	 * markWait so processTask keeps the task; onTaskResult later finds it by the Integer task id
	 * these branches pass as token.
	 */
	protected int runTask(final Task task) throws IOException {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", new StringBuilder().append("RUNNING TASK ").append(task).toString());
		}
		int action;
		final ClientCore profile = this.serviceHost;
		TaskStatus status = task.getStatus();
		if (status == TaskStatus.NONE) {
			if (isUpgradeAllowed(task)) {

				action = 1; // default
				ResultCode result = ResultCode.OK;
				final TaskType type = task.getType();
				final Account2 account = task.getAccount();
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "Scheduler", "doRun.ok" + task);
				}
				if (type == TaskType.SETTING_SYNC) {
					final Vector v = (Vector) task.getProperty(1);
					final Enumeration e = v.elements();
					while (e.hasMoreElements()) {
						final Object o = e.nextElement();
						if (o instanceof SettingsHandler) {
							((SettingsHandler) o).drain();
						} else if (o instanceof SettingsOperations) {
							((SettingsOperations) o).commit();
						} else if (Z7Logger.isLoggable(Level.WARNING)) {
							Z7Logger.log(Level.WARNING, "Scheduler", "Unidentified mediator type " + o);
						}
					}
				} else if (type == TaskType.LOG_SYSTEM_INFORMATION) {
					// The info is logged and the next run scheduled only while accounts exist;
					// once a run finds none, the 15-minute chain stops.
					if (UnsharedCommon.hasAccounts(appContext)) {
						String info = profile.getSystemInfo();
						if (Z7Logger.isLoggable(Level.INFO)) {
							Z7Logger.log(Level.INFO, "Scheduler", info);
						}

						submitSystemInfo();
					}
				} else if (type == TaskType.REQUEST_RESOURCE_INFO) {
					final ResourceContentHandler h = (ResourceContentHandler) task.getProperty(1);
					List resources = (List) task.getProperty(2); // resource
																	// definitions
					task.markWait();
					result = h.buildInfoRequest(Integer.valueOf(task.getTaskId()), resources);

				} else if (type == TaskType.REQUEST_RESOURCE_DATA) {
					final ResourceContentHandler h = (ResourceContentHandler) task.getProperty(1);
					List resources = (List) task.getProperty(2);
					task.markWait();
					result = h.buildDataRequest(Integer.valueOf(task.getTaskId()), resources);
				} else if (type == TaskType.REFRESH_DATA) {
					// Each active service task is finished and its result only logged; lastUpdate
					// is zeroed afterwards.
					for (Iterator it = account.getActiveServiceTasks().iterator(); it.hasNext();) {
						SyncCallback t = (SyncCallback) it.next();
						ResultCode res = t.finish();
						if (Z7Logger.isLoggable(Level.FINEST)) {
							Z7Logger.log(Level.FINEST, "Scheduler", "Full refresh " + res);
						}
					}

					account.lastUpdate = 0; // reset last sync time

				} else {
					ClientCoreProvisioningContentHandler gateway = profile.getGateway();
					if (type == TaskType.SEND_UPDATE_PROFILE) {
						ResponseListener rpl = (ResponseListener) task.getProperty(1);
						if (null == rpl) {
							rpl = defaultListener;
						}
						if (null != account) {
							result = gateway.sendUpdateProfile((byte) account.accountId, rpl,
									Integer.valueOf(task.getTaskId()), account.getConnection().getAddress(),
									profile.getDevice().getProvisioning());
							if (ResultCode.isSuccess(result)) {
								account.setNotified(false);
							}
						} else {
							result = gateway.sendUpdateProfile((byte) 0, rpl,
									Integer.valueOf(task.getTaskId()), null, profile.getDevice().getProvisioning());
						}
					} else if (type == TaskType.GET_AVAILABLE_CONNECTORS) {
						// Property 1 lists the connection options and property 2, false by
						// default, allows the cellular network. The request goes out with account
						// byte 0 and no address.
						task.markWait();
						List connectionOptions = task.getList(1);
						boolean useCellularNetwork = task.getBoolean(2, false);
						if (Z7Logger.isLoggable(Level.FINEST)) {
							Z7Logger.log(Level.FINEST, "Scheduler", "doRun. GET_AVAILABLE_CONNECTORS " + connectionOptions
									+ " " + useCellularNetwork);
						}
						result = gateway.getAvailableConnectors((byte) 0,
								Integer.valueOf(task.getTaskId()), null,
								connectionOptions, useCellularNetwork);
						if (Z7Logger.isLoggable(Level.FINEST)) {
							Z7Logger.log(Level.FINEST, "Scheduler", "doRun. GET_AVAILABLE_CONNECTORS " + result);
						}
					} else if (type == TaskType.TIMEOUT) {
						// The effective id is looked up first as a task id and then as a reference
						// id, and the task found there is failed with this TIMEOUT Address. When
						// neither lookup matches, the raw token is passed and onTaskResult finds
						// nothing. A timeout task whose effective id equals its own id does
						// nothing.
						Address gex = new Address(ErrorCodes.TIMEOUT, ResultCode.TIMEOUT);
						Integer token = task.getEffectiveId();
						if (token.intValue() != task.getTaskId()) {
							Object taskId;
							Task actualTask = (Task) tasks.get(token);
							if (null == actualTask) {
								actualTask = findTaskByRefId(token.intValue());
								taskId = (null != actualTask) ? Integer.valueOf(actualTask.getTaskId()) : token;

							} else {
								taskId = token;
							}
							onTaskResult((Integer) taskId, gex, null);
						}
					} else if (type == TaskType.ADD_ISP_SERVER) {
						// The account byte comes from key 54 of the map, or 0 when it is absent.
						// The call's return value is not used, so result stays OK while the task
						// waits.
						IntArrayMap properties = task.getIntMap(1);
						task.markWait();
						gateway.addIspServer((byte) properties.getInt(54, 0), Integer.valueOf(task.getTaskId()),
								properties);
					} else if (type == TaskType.LOOKUP_SERVICE) {
						IntArrayMap properties = task.getIntMap(1);
						task.markWait();
						short uiMode = (short) properties.getShort(10, (short) 1);
						result = gateway.lookupService((byte) properties.getInt(54, 0), Integer.valueOf(task.getTaskId()),
								uiMode, properties.get(22));
					} else if (type == TaskType.NACK_DETAILS) {
						task.markWait();
						result = gateway.sendNackDetails((byte) account.accountId, Integer.valueOf(task.getTaskId()),
								account.getConnection().getAddress(), ((Byte) task.getProperty(1)).byteValue());
					} else if (type == TaskType.REGISTER_ENDPOINT) {
						task.markWait();
						IntArrayMap inObj = task.getIntMap(1);

						// The transport address is built from keys 16 and 17, both -1 when absent,
						// with 0 as its third part; the map path of LOGIN reads that third part
						// from key 30 instead.
						result = gateway.registerEndpoint(
								(byte) inObj.getInt(54, 0),
								Integer.valueOf(task.getTaskId()),
								new TransportAddress(inObj.getInt(16, -1), inObj.getInt(17, -1), (byte) 0));

					} else if (type == TaskType.LOGIN) { // loginAccount()
						task.markWait();
						IntArrayMap inboundProperties = task.getIntMap(1);
						if (inboundProperties == null) {

							final boolean override = (Boolean) task.getProperty(1);
							// An empty email or endpoint name is sent as null rather than as an
							// empty string.
							result = gateway.sendLogin((byte) account.accountId, Integer.valueOf(task.getTaskId()), account.getConnection().getAddress(),
									account.displayName, (short) account.accountType, account.username, account.getDecryptedPassword(),
									CommonUtils.isNullOrEmpty(account.email) ? null : account.email,
									account.syncWindow, CommonUtils.isNullOrEmpty(account.endpointName) ? null : account.endpointName,
									null, null, account.syncLevel, account.enabled,
									override);
						} else {
							// maskSecrets is applied to the map only for the log line; the
							// unmasked map is what gets sent.
							if (Z7Logger.isLoggable(Level.FINEST)) {
								Z7Logger.log(Level.FINEST, "Scheduler", "Sending login:" + Z7Service.maskSecrets(inboundProperties));
							}

							TransportAddress serviceNumberAndAddress = new TransportAddress(inboundProperties.getInt(16, -1),
									inboundProperties.getInt(17, -1), (byte) inboundProperties.getShort(30, (short) 0));

							result = gateway.sendWithProperties((byte) inboundProperties.getInt(54, 0),
									Integer.valueOf(task.getTaskId()), serviceNumberAndAddress,
									inboundProperties);
						}
					} else if (type == TaskType.VALIDATE_URL) {
						task.markWait();
						IntArrayMap properties = task.getIntMap(1);
						result = gateway.validateUrl((byte) 0, Integer.valueOf(task.getTaskId()),
								properties.get(24));
					} else if (type == TaskType.REMOVE_ACCOUNT || type == TaskType.LOGOUT) {
						// Removing an account also logs it out
						if (type == TaskType.REMOVE_ACCOUNT) {
							EmailStatusBarNotifier notifier = (EmailStatusBarNotifier) task.getProperty(15);
							if (Z7Logger.isLoggable(Level.FINEST)) {
								Z7Logger.log(Level.FINEST, "Scheduler", "[Scheduler] remove account");
							}

							if (notifier != null) {
								notifier.clearNotifications(account.accountId);
								notifier.cancelAccountNotifications(account.accountId);
							}

							// The account's state is changed, the native account removed and the
							// account deleted before logout is sent, so logout uses the id and
							// address read after deleteAccount.
							account.setAccountStatus((byte) 5);

							/* Also remove from the AccountManager */
							if (account.getNativeAccount() != null) {
								AccountManager am = AccountManager.get(Z7App.getInstance());
								am.removeAccount(account.getNativeAccount(), null, null);
							}

							account.deleteAccount();
						}
						// 10003 is set to OK right after the logout call, and the task is not
						// marked waiting. Both types therefore finish at once with OK unless a
						// step throws.
						gateway.logout((byte) account.accountId, new AccountRemoveObserver(account), Integer
								.valueOf(task.getTaskId()), account.getConnection().getAddress());
						task.setProperty(10003, ResultCode.OK);
					} else if (type == TaskType.CHECK_FOR_UPGRADE) {
						checkForUpgrade(task);
					} else if (type == TaskType.DOWNLOAD_NEXT_UPGRADE_PIECE) {
						// markWait follows only a successful start, so a failing piece download
						// finishes the task at once with its failure code.
						result = serviceHost.getUpgradeManager().downloadNextPiece(Integer.valueOf(task.getTaskId()));
						if (ResultCode.isSuccess(result)) {
							task.markWait();
						}
					} else if (type == TaskType.DOWNLOAD_MAIL_BODY) {
						// cancelTask can run on another thread after the status check at the top,
						// so the status is read again before the download and again before
						// markWait. A successful start stores IN_PROGRESS as the result; a failure
						// finishes the task with that failure.
						if (task.getStatus() != TaskStatus.CANCELED) {

							if (Z7Logger.isLoggable(Level.FINEST)) {
								Z7Logger.log(Level.FINEST, "Scheduler", "[Scheduler] Downloading mail body");
							}

							result = DataTransferTask.downloadMailBody(task);
							if (ResultCode.isSuccess(result)) {
								// hook up to listen on socket notifications of
								// body download
								if (task.getStatus() != TaskStatus.CANCELED) {
									task.markWait();
								}
								result = ResultCode.IN_PROGRESS;
							} else if (Z7Logger.isLoggable(Level.INFO)) {
								Z7Logger.log(Level.INFO, "Scheduler", "Mail chunk download failed, result; " + result);
							}
						}

					} else if (type == TaskType.SEND_MARKETING_MAIL) {
						// The text comes from property 4. The task waits whatever
						// sendMarketingMail returns.
						gateway.sendMarketingMail((byte) 0, Integer.valueOf(task.getTaskId()),
								task.getString(4));
						task.markWait();
					} else if (type == TaskType.ATTACHMENT_DOWNLOAD_CHUNK) {
						// A cancelled chunk download ends as CANCELED. Otherwise property 3 is the
						// TransferService, 1 the Chunk and 2 the request map, and the chunk result
						// finishes the task without waiting.
						if (task.getStatus() == TaskStatus.CANCELED) {
							result = ResultCode.CANCELED;
						} else {
							TransferService ts = (TransferService) task.getProperty(3);
							Chunk job = (Chunk) task.getProperty(1);
							result = ts.downloadChunk((IntArrayMap) task.getProperty(2), job.offset, job.length);
						}
					} else if (type == TaskType.ATTACHMENT_DOWNLOAD_INFO) {
						// Info and cancel requests wait only when sending succeeded; on failure
						// the task finishes at once with that code.
						TransferService ts = (TransferService) task.getProperty(3);
						result = ts.requestDownloadInfo((IntArrayMap) task.getProperty(2));
						if (ResultCode.isSuccess(result)) {
							task.markWait();
						}
					} else if (type == TaskType.ATTACHMENT_DOWNLOAD_CANCEL) {
						TransferService ts = (TransferService) task.getProperty(3);
						result = ts.cancelDownload((IntArrayMap) task.getProperty(2));
						if (ResultCode.isSuccess(result)) {
							task.markWait();
						}
					} else if (type == TaskType.ATTACHMENT_UPLOAD_CHUNK) {
						if (task.getStatus() == TaskStatus.CANCELED) {
							result = ResultCode.CANCELED;
						} else {
							TransferService ts = (TransferService) task.getProperty(3);

							Chunk job = (Chunk) task.getProperty(1);

							IntArrayMap properties = (IntArrayMap) task.getProperty(2);

							// The total size comes from the map, or 0 when it is absent; the last
							// argument, false, is the same for every chunk.
							int totalSize = properties.getInt(Z7Constants.ATTACHMENT_TOTAL_SIZE, 0);
							result = ts.uploadChunk(properties, job.offset, job.getChunkSize(),
									totalSize, false);
						}
					} else if (type == TaskType.ATTACHMENT_UPLOAD_INFO) {
						TransferService ts = (TransferService) task.getProperty(3);
						IntArrayMap properties = (IntArrayMap) task.getProperty(2);
						int totalSize = properties.getInt(Z7Constants.ATTACHMENT_TOTAL_SIZE, 0);
						// As with chunks, the total size comes from the map; the task waits only
						// when the request was sent.
						result = ts.requestUploadInfo(properties, totalSize, null);
						if (ResultCode.isSuccess(result)) {
							task.markWait();
						}
					} else if (type == TaskType.ATTACHMENT_UPLOAD_CANCEL) {
						TransferService ts = (TransferService) task.getProperty(3);
						result = ts.cancelUpload((IntArrayMap) task.getProperty(2));
						if (ResultCode.isSuccess(result)) {
							task.markWait();
						}
					} else if (type == TaskType.CHECK_EMAIL) {
						// We need to wait a bit until check update task tries
						// to run.
						synchronized (syncLock) {
							// The loop runs while syncLock is held, and notifyAll comes at its
							// end, so a waiting cancelTasksFor resumes only after every matching
							// service was asked to check its sync package. With 0 requested, all
							// active services are checked. With services 256 and 258 active and
							// 258 requested, only 258 is checked.
							syncNotified = true;
							final short requestedService = (Short) task.getProperty(10006);

							if (Z7Logger.isLoggable(Level.FINEST)) {
								Z7Logger.log(Level.FINEST, "Scheduler", "Checking updates for account " + account.displayName);
							}

							for (Iterator it = account.getActiveServiceIds().iterator(); it.hasNext();) {
								final short serviceId = ((Short) it.next()).shortValue();
								if (requestedService == 0 || serviceId == requestedService) {
									// The account id becomes the token of the SyncPackageCallback.
									checkSyncPackage(account.getServiceTask(serviceId), account.accountId);
								} else {
									if (Z7Logger.isLoggable(Level.FINEST)) {
										Z7Logger.log(Level.FINEST,
												"Scheduler", "skipping checkUpdate to service " + serviceId + "requested:" + requestedService);
									}
								}
							}
							syncLock.notifyAll();
						}
					} else if (type == TaskType.ACCOUNT_PROVISIONED) {
						// nothing to do for a provisioned account
					} else if (type == TaskType.SYNC_SEND_PENDING_CHANGES) {
						MailSyncServiceInfo op = (MailSyncServiceInfo) task.getProperty(2);
						// The service task is found by the key type of the session's key resolver.
						SyncCallback up = account.getServiceTask(op.getKeyResolver().getKeyType());
						// applyFlag(true) sends what is pending; while it reports more to send, a new
						// task is submitted for the same changes, and once it returns false the
						// session's scheduled task is cleared.
						if (up.applyFlag(true)) {
							submitSendPendingChanges(account, op,
									task.hasFlagOne());
						} else {
							op.clearScheduledTask();
						}
					} else if (type == TaskType.CONTACT_SEARCH) {
						// External start, flags and mode are all 0, and at most 25 full-detail
						// results are asked for from offset 0. The reply goes to defaultListener
						// with the task id as token, and result stays OK while the task waits.
						task.markWait();
						String searchFor = task.getStringOrDefault(2, "");
						IntArrayMap external = new IntArrayMap();
						external.put(
								Z7Constants.SEARCH_EXTERNAL_START, Integer
										.valueOf(0));
						external.put(
								Z7Constants.SEARCH_EXTERNAL_FLAGS, Integer
										.valueOf(0));
						external.put(
								Z7Constants.SEARCH_EXTERNAL_MODE, Integer
										.valueOf(0));

						IntArrayMap params = new IntArrayMap();

						params.put(
								Z7Constants.SEARCH_QUERY, searchFor);
						params.put(
								Z7Constants.SEARCH_EXTERNAL, external);
						params.put(
								Z7Constants.SEARCH_MAX_RESULTS, Integer
										.valueOf(25));
						params.put(
								Z7Constants.SEARCH_FULL_DETAILS, Boolean
										.valueOf(true));
						params.put(
								Z7Constants.SEARCH_OFFSET,
								Integer.valueOf(0));

						final String name = account.username;
						// The account name is added only when the username is non-empty and the
						// account is kept in sync.
						if (name != null && name.length() != 0 && account.keptInSync) {
							params.put(
									Z7Constants.ACCOUNT_NAME,
									name);
						} else if (params
								.containsKey(Z7Constants.ACCOUNT_NAME)) {
							params
									.remove(Z7Constants.ACCOUNT_NAME);
						}

						account.getConnection().getContentService()
								.sendAsync(
										(byte) account.accountId,
										account.getConnection().getAddress(),
										(short) 261,
										(short) 0, params,
										defaultListener, Integer.valueOf(task
												.getTaskId()));
					} else if (type == TaskType.PENDING_DELETE) {
						deleteItems(task);
					} else if (type == TaskType.PENDING_ADD) {
						addItem(task);
					} else if (type == TaskType.PENDING_CHANGE) {
						changeItems(task);
					} else if (type == TaskType.PENDING_MOVE) {
						moveItem(task);
					} else if (type == TaskType.PRUNE_DATA) {
						// Each stored account applies the server state for its own sync window.
						Iterator itr = profile.getAccountStore().getAccounts().iterator();
						while (itr.hasNext()) {
							Account2 acc = (Account2) itr.next();
							acc.getDataStore().applyServerState(acc.syncWindow);
						}
						// When property 10014 is absent or true, the time is saved under
						// prune_last_timestamp and another PRUNE_DATA with the same flags is
						// scheduled 86400000 ms (24 h) later. That new task has no 10014, so it
						// continues the daily chain.
						if (task.getBoolean(10014, true)) {
							UnsharedCommon
									.getDefaultPrefs()
									.edit()
									.putLong(
											"prune_last_timestamp",
											System.currentTimeMillis())
									.commit();
							Task pruneTask = new Task(TaskType.PRUNE_DATA, null);
							pruneTask.setFlags(task.getFlags());
							scheduleTask(
									pruneTask,
									86400000L);
						}
					} else if (type == TaskType.HANDLE_CONTACT_CHANGE) {
						// Store 258 is synced only when it is a ContactSyncStore; the task ends OK
						// in every case, including a null account.
						if (account != null) {
							final StoreTask td = account
									.getDataStore().getStore((short) 258);
							if (td != null
									&& td instanceof ContactSyncStore) {
								final ContactSyncStore contactSyncStore = (ContactSyncStore) td;
								contactSyncStore.syncDirtyContacts();
							}
						}
						result = ResultCode.OK;
					} else if (type == TaskType.HANDLE_CALENDAR_CHANGE) {
						// Store 257 is told of the change only when it is a CalendarSyncDataStore;
						// the task ends OK in every case.
						if (account != null) {
							final StoreTask td = account
									.getDataStore().getStore((short) 257);
							if (td != null
									&& td instanceof CalendarSyncDataStore) {
								final CalendarSyncDataStore cSyncDatastore = (CalendarSyncDataStore) td;
								cSyncDatastore.onCalendarChanged();
							}
						}
						result = ResultCode.OK;
					} else if (type == TaskType.HANDLE_MEETING_REQUEST_ACTION) {
						if (account != null) {
							// The message id is narrowed from the Long in 10008 to an int and read
							// from mail store 256. When the message exists, its meeting request
							// map becomes a CalendarEntry, which is handed with the action in
							// 20000 to calendar store 257. A missing message or store is skipped,
							// and the result is still OK.
							final int messageId = ((Long) task.getProperty(10008)).intValue();
							final ClientMailSyncDataStore mSyncDatastore = (ClientMailSyncDataStore) account
									.getDataStore().getSyncStore((short) 256);
							CalendarEntry request = null;
							final MailMessage msg = mSyncDatastore
									.getMessage(messageId);
							if (msg != null) {
								request = new CalendarEntry(msg.getIntMap(Z7Constants.MEETING_REQUEST));
							}
							if (request != null) {
								final StoreTask td = account
										.getDataStore().getStore((short) 257);
								if (td != null
										&& td instanceof CalendarSyncDataStore) {
									final CalendarSyncDataStore cSyncDatastore = (CalendarSyncDataStore) td;
									final int meetingAction = task.getIntProperty(20000);
									cSyncDatastore.handleMeetingRequest(meetingAction, request);
								}
							}
						}
						result = ResultCode.OK;
					} else if (type == TaskType.ROLL_LOGS) {
						Object context = task.getProperty(1);

						if (context instanceof Context) {
							// Cycle the file output
							new LogFileHelper((Context) context).rotateLogs();

						} else if (Z7Logger.isLoggable(Level.WARNING)) {
							Z7Logger.log(Level.WARNING, "Scheduler", "Not running task " + type + ". Task does not contain a valid context");
						}

					} else if (type == TaskType.ACTIVATE_SERVICE) {
						int serviceNumber = task.getIntProperty(10006);
						int activate = task.getInt(3, 0);
						boolean silent = task.getBoolean(4, false);

						if (account != null) {
							// Mode 1 activates the service and mode 4 silences it (service state 4).
							// Any other mode, including the missing default of 0, deactivates it.
							if (activate == 1) {
								account.activateService((short) serviceNumber, silent);
							} else if (activate == 4) {
								account.silenceService((short) serviceNumber, silent);
							} else {
								account.deactivateService((short) serviceNumber, silent);
							}
							// The account's service handler is queued for a SETTING_SYNC, so the
							// change is drained in a later task rather than here.
							Vector changed = new Vector();
							changed.addElement(account.getServiceHandler());
							submitSettingSync(changed);
						}

					} else if (type == TaskType.PROCESS_SYNC_ITEM) {
						// Property 2 names the service whose SyncContentHandlerImpl processes the
						// item; the SyncTrack line is logged only while the account's sync is not
						// completed.
						short serviceId = (short) task.getIntProperty(2);
						if (!account.isSyncCompleted() && Z7Logger.isLoggable(Level.INFO)) {
							Z7Logger.log(Level.INFO, "Scheduler", "[SyncTrack] " + serviceId + " Process_Sync_Item " + task.getPriority());
						}
						SyncContentHandlerImpl up = (SyncContentHandlerImpl) account.getServiceTask(serviceId);
						up.processSyncItem(task);
					} else if (type == TaskType.START_PROCESS_SYNC_DATA) {
						short serviceId = (short) task.getIntProperty(2);
						if (!account.isSyncCompleted() && Z7Logger.isLoggable(Level.INFO)) {
							Z7Logger.log(Level.INFO, "Scheduler", "[SyncTrack] " + serviceId + " Start_Sync " + task.getPriority());
						}
						SyncContentHandlerImpl up = (SyncContentHandlerImpl) account.getServiceTask(serviceId);
						// Property 3 is the response object, 5 the package bytes and 6 the
						// position, all as submitStartSync stored them.
						Object result1 = task.getProperty(3);
						byte[] in = (byte[]) task.getProperty(5);
						int pos = task.getIntProperty(6);
						boolean packageProcessed = false;
						try {
							// CONTINUE means more of the package is still to come, so the
							// account is moved to state 7. Any other result finishes the sync
							// right away. If processing throws, finishSync is skipped and the
							// throttle is released here instead.
							Object packageResult = up.processWholeSyncPackage(result1, in, pos, task);
							packageProcessed = true;
							if (packageResult == ResultCode.CONTINUE) {
								account.setAccountStatus((byte) 7);
							} else {
								finishSync(account, task);
							}
						} catch (Exception ex) {
							if (Z7Logger.isLoggable(Level.SEVERE)) {
								Z7Logger.logThrown(Level.SEVERE, "Scheduler", "Error in processing Sync package for " + account.displayName, ex);
							}
							// The release happens only while the sync is not completed, which
							// matches submitStartSync acquiring a slot only in that case. The next
							// queued task is scheduled 5 ms later.
							if (!packageProcessed && !account.isSyncCompleted()) {
								synchronized (syncPriorityQueue) {
									syncPriorityQueue.release();
									Task next = syncPriorityQueue.dequeue();
									if (next != null) {
										scheduleTask(next, 5);
									}
								}
							}
							result = ResultCode.FAILED;
						}
					} else if (type == TaskType.END_PROCESS_SYNC_DATA) {
						// Runs the same finishing steps as a START task whose package did not
						// return CONTINUE.
						finishSync(account, task);
					} else if (type == TaskType.NOTIFY_UPLOAD_OBSERVERS_UPLOADED) {
						if (Z7Logger.isLoggable(Level.FINEST)) {
							Z7Logger.log(Level.FINEST, "Scheduler", "Notifying upload observers");
						}

						// Property 5 holds the listener list, 1 the operation token, 2 the result,
						// 3 the byte count and 4 the success flag; each listener is called in list
						// order.
						List listeners = (List) task.getProperty(5);
						Object operationToken = task.getProperty(1);
						int result1 = task.getIntProperty(2);
						int uploadedBytes = task.getIntProperty(3);
						boolean success = (Boolean) task.getProperty(4);

						for (int i = 0; i < listeners.size(); i++) {
							TransferListener l = (TransferListener) listeners.get(i);
							l.onUploaded(operationToken, result1, uploadedBytes, success);
						}
					} else if (type == TaskType.NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED) {
						if (Z7Logger.isLoggable(Level.FINEST)) {
							Z7Logger.log(Level.FINEST, "Scheduler", "Notifying download observers");
						}

						// Same layout as for uploads, plus the received bytes from property 6.
						List listeners = (List) task.getProperty(5);
						Object operationToken = task.getProperty(1);
						int result1 = task.getIntProperty(2);
						int downloadedBytes = task.getIntProperty(3);
						byte[] data = task.getBytes(6);
						boolean success = (Boolean) task.getProperty(4);

						for (int i = 0; i < listeners.size(); i++) {
							DownloadListener l = (DownloadListener) listeners.get(i);
							l.onDownloaded(operationToken, result1, data, downloadedBytes, success);
						}
					} else if (type == TaskType.SUBSCRIBE_FEED) {
						try {
							// requireDatastore(true) and the feed calls signal failure by throwing
							// Address, which is kept in 10009 while the result becomes FAILED.
							String url = task.getString(1);
							long rid = task.getLong(2, 0L);

							serviceHost.requireDatastore(true).subscribeFeed(url, rid);
						} catch (Address gex) {
							if (Z7Logger.isLoggable(Level.SEVERE)) {
								Z7Logger.logThrown(Level.SEVERE, "Scheduler", "Subscribe Failed. ", gex);
							}
							result = ResultCode.FAILED;
							task.setProperty(10009, gex);
						}

					} else if (type == TaskType.UNSUBSCRIBE_FEED) {
						// Same failure handling as SUBSCRIBE_FEED, with the feed id in property 1.
						try {
							long rid = task.getLong(1, 0L);

							serviceHost.requireDatastore(true).unsubscribeFeed(rid);
						} catch (Address gex) {
							if (Z7Logger.isLoggable(Level.SEVERE)) {
								Z7Logger.logThrown(Level.SEVERE, "Scheduler", "Unsubscribe Failed. ", gex);
							}
							result = ResultCode.FAILED;
							task.setProperty(10009, gex);
						}

					} else if (type == TaskType.PRUNE_FEED_ITEMS) {
						try {
							long rid = task.getLong(1, 0L);
							String url = task.getString(2);

							serviceHost.requireDatastore(true).deleteChannelItems(url, rid);
						} catch (Address gex) {
							if (Z7Logger.isLoggable(Level.SEVERE)) {
								Z7Logger.logThrown(Level.SEVERE, "Scheduler", "Prune Feed Items Failed. ", gex);
							}
							result = ResultCode.FAILED;
							task.setProperty(10009, gex);
						}

					} else if (type == TaskType.SEARCH_FEED) {
						try {
							String query = task.getString(1);

							serviceHost.requireDatastore(true).searchFeeds(query);
						} catch (Address gex) {
							if (Z7Logger.isLoggable(Level.SEVERE)) {
								Z7Logger.logThrown(Level.SEVERE, "Scheduler", "Search Feed Failed. ", gex);
							}
							result = ResultCode.FAILED;
							task.setProperty(10009, gex);
						}

					} else if (type == TaskType.PING_REGISTER) {
						// The map in property 1 is sent to the account's own transport address,
						// and the task waits for the reply.
						task.markWait();
						IntArrayMap properties = task.getIntMap(1);
						TransportAddress sn = account.getConnection().getAddress();
						result = gateway.sendWithProperties((byte) account.accountId, Integer.valueOf(task.getTaskId()), sn, properties);
					} else if (type == TaskType.PING_UNREGISTER) {
						task.markWait();
						IntArrayMap properties = task.getIntMap(1);
						TransportAddress sn = account.getConnection().getAddress();
						ResponseListener listener = (ResponseListener) task.getProperty(4);

						// Sent through the content service with codes 4 and 3 and the response
						// listener from property 4, rather than through the gateway.
						result = account.getConnection().getContentService().sendAsync(
								(byte) account.accountId,
								sn,
								(short) 4,
								(short) 3, properties,
								listener, Integer.valueOf(task.getTaskId()));

					} else if (type == TaskType.CLEAR_ATTACHMENTS_IN_PROGRESS) {
						if (Z7Logger.isLoggable(Level.FINEST)) {
							Z7Logger.log(Level.FINEST, "Scheduler", "Starting to clear status of not downloaded attachments");
						}
						// The notifier is read from property 0, where submitClearAttachments
						// stores it.
						final EmailStatusBarNotifier notifier = (EmailStatusBarNotifier) task.getProperty(0);
						notifier.clearAttachmentsInProgress();

					} else if (easTaskTypes.contains(type)) {
						// Reached only when no named branch above matched the type.
						result = runEasTask(task);
					} else if (type == TaskType.RUNNABLE_TASK) {
						final Runnable runnable = (Runnable) task.getProperty(1);
						if (runnable != null) {
							try {
								runnable.run();
							} catch (final Exception ex) {
								result = ResultCode.FAILED;
							}
						}
					} else if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, "Scheduler", "[Scheduler] Unhandled task: " + task.getType());
					}
				}

				// A SOCKET_ERROR from any branch resets the connection with disconnect(false)
				// before the result is stored.
				ConnectionManager conn = profile.getConnectionManager();
				if (ResultCode.SOCKET_ERROR.equals(result)) {
					if (Z7Logger.isLoggable(Level.WARNING))
						Z7Logger.log(Level.WARNING, "Scheduler", "Attempting to reset socket...");
					conn.disconnect(false);
				}

				// An earlier value wins. CANCELED from cancelTask or the OK set by the logout
				// branch is not overwritten by this run's result.
				if (task.getProperty(10003) == null) {
					task.setProperty(10003, result);
				}

				action = 1;

			} else {
				// isUpgradeAllowed has already stored UPGRADE_REQUIRED, so processTask finishes
				// the task with that result.
				action = 1;
			}
		} else {
			action = 5;
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "Scheduler", "doRun.should not get to run with status " + status);
			}
		}
		return action;
	}

	/**
	 * A non-EasTask returns UNSUPPORTED without waiting and is finished at once. For an EasTask,
	 * markWait comes before execute, so the task stays in the map even when execute throws an
	 * EasException. That exception goes to onError, and FAILED is stored.
	 */
	private ResultCode runEasTask(Task task) {
		ResultCode result;
		try {
			if (!(task instanceof EasTask)) {
				return ResultCode.UNSUPPORTED;
			} else {
				Log.d("Scheduler", "EAS task marked as waiting: " + task.getClass().getName() + ", " + task.hashCode());
				task.markWait();
				EasTask easTask = (EasTask) task;
				EasAccount account = easTask.getAccount2().getContext();
				// For a DownloadPoliciesTask or AcknowledgePoliciesTask this is true, and the
				// negation makes shouldConnect false. A ProvisioningTask that already holds a
				// policy key also skips the connect. Any other EAS task starts the state machine
				// when the account is not connected.
				boolean shouldConnect = easTask instanceof DownloadPoliciesTask || easTask instanceof AcknowledgePoliciesTask;
				shouldConnect = !(shouldConnect);
				if (easTask instanceof ProvisioningTask) {
					Object policyKey = ((ProvisioningTask) easTask).getPolicyKey();
					if (policyKey != null) {
						/* this is an update of policies */
						shouldConnect = false;
					}
				}
				if (shouldConnect && !(account.isConnected())) {
					account.getEasClient().getStateMachine().start();
				}
				easTask.execute();
				Log.d("Scheduler", "EAS task execute method finished. waiting for result: " + task.getClass().getName() + ", " + task.hashCode());
				result = ResultCode.OK;
			}
		} catch (EasException ex) {
			((EasTask) task).onError(ex);
			result = ResultCode.FAILED;
		}
		return result;
	}

	/**
	 * Without a gate, every task may run. With a gate, a latest upgrade type other than 0 lets
	 * every task run, while type 0 lets only upgrade tasks through. A refused task gets
	 * UPGRADE_REQUIRED in property 10003.
	 */
	private boolean isUpgradeAllowed(Task task) {
		boolean result;
		if (upgradeGate == null) {
			result = true;
		} else {
			if (upgradeGate.getLatestUpgradeType() != 0 || task.isUpgradeTask()) {
				result = true;
			} else {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Scheduler", "Not executing task because forced upgrade is available");
				}
				task.setProperty(10003, ResultCode.UPGRADE_REQUIRED);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Skips a null service task. Otherwise it registers a SyncPackageCallback carrying the
	 * scheduler and the token, then calls getStatus, whose value is not used here.
	 */
	private void checkSyncPackage(SyncCallback up, int token) {
		if (up != null) {
			up.handleRequest(new SyncPackageCallback(this, token));
			up.getStatus();
		}
	}

	/**
	 * Only the call that actually removes the entry notifies the listener and marks the task done.
	 * A task already cancelled, cleared or finished is only logged, so a racing reply and TIMEOUT
	 * notify the listener once between them.
	 */
	public synchronized void finishTask(final Task task, final ResultCode result) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Scheduler", "doDone: " + task + "; res: " + result);
		}
		boolean complete = tasks.remove(task.getTaskId()) != null;
		if (complete) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Scheduler", "Done with task " + task);
			}
		}
		if (complete) {
			task.notifyListener(result);
			task.markDone();
		} else {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "Scheduler", "doDone called on a task that is not found. " + task);
			}
		}
	}

	/**
	 * Completes one sync package from the task's properties: 2 the service id, 3 the response
	 * object, 4 the packet header and 6 the value that submitStartSync stored as
	 * currentPartialSize, read here as the operation result. While the account's sync is not
	 * completed, it releases the throttle slot and schedules the next queued sync 5 ms later. When
	 * the operation result is 1, it replies to the header's source.
	 */
	private void finishSync(Account2 account, Task t) {
		short serviceId = (short) t.getIntProperty(2);
		SyncContentHandlerImpl up = (SyncContentHandlerImpl) account.getServiceTask(serviceId);

		Object res1 = t.getProperty(3);
		TransportPacketHeader filter = (TransportPacketHeader) t.getProperty(4);
		int operationResult = t.getIntProperty(6);
		byte accId = (byte) account.accountId;

		// The first package moves the account to status 3.
		if (up.firstPackage) {
			account.setAccountStatus((byte) 3);
		}

		if (!account.isSyncCompleted()) {
			synchronized (syncPriorityQueue) {
				syncPriorityQueue.release();
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Scheduler", "[SyncTrack] " + serviceId + " End_Sync" + t.getPriority());
				}
				Task next = syncPriorityQueue.dequeue();
				if (next != null) {
					scheduleTask(next, 5);
				}
			}
		}

		if (operationResult == 1) {
			account.getConnection().getContentService().sendSimple(accId, filter.getSource(), res1);
		}

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Scheduler", new StringBuilder().append("Sync package processing STATUS_DONE for ").append(account.displayName).toString());
		}

		if (up.getCredentials() != null && up.getCredentials().hasChangeWithState((short) 0, 1)) {
		}
		boolean pendingTx = up.getCredentials() != null && up.getCredentials().hasChangeWithState((short) 0, 2);

		SettingsOperations h = account.getServiceConnector((short) 258);
		// h is read only when serviceId is 258, because the && chain stops at the first false
		// test. With result 3, setting (0, 4) on and no change pending in state 2, the setting is
		// staged off and pushed through a later SETTING_SYNC task.
		if (serviceId == 258 && operationResult == 3 && (Boolean) h.getValue(0, 4, false) && !pendingTx) {
			h.stage(0, 4, Boolean.FALSE, false);
			Vector v = new Vector(1);
			v.addElement(h);
			submitSettingSync(v);
		}

		if (serviceId == 256) {
			account.lastUpdate = System.currentTimeMillis();
		}

		CallbackDispatcher.getInstance().notifyNewSync(account, serviceId);

		// Service 256 has already refreshed lastUpdate, and the dispatcher has been told of the
		// sync before endpoint status 1 is set.
		account.setEndpointStatus((byte) 1);

		if (operationResult == 3 && !pendingTx && Z7Logger.isLoggable(Level.WARNING)) {
			Z7Logger.log(Level.WARNING, "Scheduler", "submitPendingTxTask ???");
		}

	}

	/**
	 * Starts the check with the task id as token and delayedStart from property 1, then marks the
	 * task waiting so processTask keeps it in the map.
	 */
	private void checkForUpgrade(Task task) {
		boolean delayedStart = task.getBoolean(1, false);
		serviceHost.getUpgradeManager().checkForUpgrade(Integer.valueOf(task.getTaskId()), delayedStart);
		task.markWait();
	}

	/**
	 * Finishes the task whose id is the Integer token; an unknown id, as after a cancellation or
	 * an earlier finish, is ignored. A cancelled task ends as CANCELED even when an error arrives.
	 * Otherwise the error's result is used, or OK when there is no error. The error, or else a
	 * non-null result, is kept in property 10009.
	 */
	public void onTaskResult(Object token, Address error, Object result) {
		Task task = getTask(((Integer) token).intValue());

		if (task != null) {
			ResultCode res = ResultCode.OK;
			boolean isError = error != null;
			if (task.getStatus() == TaskStatus.CANCELED) {
				res = ResultCode.CANCELED;
			} else if (isError) {
				res = error.getResult();
			}
			Object obj = isError ? error : result;
			if (obj != null) {
				task.setProperty(10009, obj);
			}
			finishTask(task, res);
		}
	}

	private String dumpTasks() {
		StringBuilder builder = new StringBuilder(1000);
		builder.append("Scheduler dump:\n");
		builder.append("Number of tasks: ").append(tasks.size()).append("\n");
		// toArray takes a snapshot, so tasks added or removed while the dump is built do not
		// disturb it.
		Object[] tasksArray = this.tasks.values().toArray();
		for (Object objTask : tasksArray) {
			builder.append("  -- ").append(objTask.toString()).append("\n");
		}
		return builder.toString();
	}

	/**
	 * Only content id 256 is handled, deleting the ids listed in 10016. Any other id is logged,
	 * and the task still ends OK.
	 */
	protected void deleteItems(Task task) {
		Account2 account = task.getAccount();
		short contentId = (short) task.getIntProperty(10006);
		if (contentId == 256) {
			account.deleteEmails((List) task
					.getProperty(10016));
		} else {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "Scheduler",
						"Unexpected content id " + contentId
								+ ", only email supported");
			}
		}
	}

	/**
	 * Only service 256 is handled; the store is fetched before the switch for any id. Any other
	 * id, including the default 0 when 10006 is absent, throws IllegalArgumentException.
	 * processTask catches it and finishes the task with the result Address.fromException derives.
	 */
	protected void addItem(Task task) {
		Account2 account = task.getAccount();
		short serviceId = task.getShort(10006,
				(short) 0);
		int token = task.getIntProperty(10008);
		final ClientMailSyncDataStore mSyncDatastore;
		final SyncMapDataStore td = account
				.getDataStore().getSyncStore(serviceId);
		switch (serviceId) {
		case 256:
			mSyncDatastore = (ClientMailSyncDataStore) td;
			mSyncDatastore.addItem(token);
			break;
		default:
			throw new IllegalArgumentException("add item for " + serviceId
					+ " not supported here.");
		}
	}

	/**
	 * Passes the list in 10016 and the flag in 20000, true when absent, to markEmailsRead.
	 */
	protected void changeItems(Task task) {
		Account2 account = task.getAccount();
		short serviceId = task.getShort(10006,
				(short) 0);
		account.markEmailsRead((List) task.getProperty(10016),
				task.getBoolean(20000, true));
	}

	/**
	 * Moves one mail between folders: 10008 holds the message id as a Long, 10007 the source
	 * folder and 10013 the target. Without a sync map item for the source, the mail store moves
	 * the mail directly by its email id. With one, the data cache moves it under a key of the
	 * target folder and the mail's server id, carrying the target folder's sync key. A missing
	 * message is only logged.
	 */
	protected void moveItem(Task task) {
		Account2 account = task.getAccount();
		short contentId = task.getShort(10006,
				(short) 0);
		int messageId = ((Long) task.getProperty(10008))
				.intValue();
		int fromFolderId = task.getIntProperty(10007);
		int toFolderId = task.getIntProperty(10013);
		if (contentId == 256) {
			final AccountDataCache tdm = account.getDataStore();
			final ClientMailSyncDataStore mSyncDatastore = (ClientMailSyncDataStore) tdm
					.getSyncStore(contentId);
			SyncMapItem from = mSyncDatastore
					.getSyncMapItem(new SyncItemIdentifier(
							serviceHost.getDbHelper(), messageId,
							fromFolderId, -1, contentId));

			if (from == null) {
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Scheduler",
							"Failed to get sync map item for item " + messageId
									+ ", folder " + fromFolderId);
				}

				mSyncDatastore.moveEmails(
						Collections.singletonList(new Z7EmailId(account.getAccountId(),
								fromFolderId, messageId)), toFolderId);
			} else {
				MailMessage mail = mSyncDatastore.getMessage(messageId);

				if (mail == null) {
					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.log(Level.SEVERE, "Scheduler", "Failed to get mail " + messageId);
					}
				} else {
					tdm.moveItem(from,
							new IntStringKey(toFolderId,
									mail.getServerId()),
							new FolderIdentifier(toFolderId, 0,
									mSyncDatastore.getFolderSyncKey(toFolderId)));
				}
			}
		} else {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "Scheduler",
						"Move for unexpected content id " + contentId);
			}
		}

	}

	public void onIdle() {
	}

	/**
	 * Builds a START_PROCESS_SYNC_DATA task. While the account's sync is not completed, a throttle
	 * slot is acquired first and the available value becomes the task's priority. A completed sync
	 * bypasses the throttle and submits at once.
	 */
	public synchronized int submitStartSync(Account2 account, short serviceId, Object result,
			TransportPacketHeader filter, byte[] data, int currentPartialSize) {
		Task task = new Task(TaskType.START_PROCESS_SYNC_DATA, account);
		task.setIntProperty(2, serviceId);
		task.setProperty(3, result);
		task.setProperty(4, filter);
		task.setProperty(5, data);
		task.setIntProperty(6, currentPartialSize);
		if (!account.isSyncCompleted()) {
			synchronized (syncPriorityQueue) {
				syncPriorityQueue.acquire();
				int priority = syncPriorityQueue.getAvailable();
				task.setPriority(priority);
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "Scheduler", "[SyncTrack] " + serviceId + " Next Priority " + priority);
				}
				// Only an available value of exactly 100 submits the task now. Any other value
				// queues it in the throttle, from which finishSync or the failure path in runTask
				// later dequeues it and schedules it 5 ms ahead.
				if (priority == 100) {
					submit(task);
				} else {
					syncPriorityQueue.enqueue(task);
				}
			}
		} else {
			submit(task);
		}
		return task.getTaskId();
	}

	/**
	 * Property 0 carries the notifier that the CLEAR_ATTACHMENTS_IN_PROGRESS branch reads; no
	 * flags are set.
	 */
	public int submitClearAttachments(EmailStatusBarNotifier notifier) {
		Task t = new Task(TaskType.CLEAR_ATTACHMENTS_IN_PROGRESS, null);
		t.setProperty(0, notifier);
		submit(t);
		return t.getTaskId();
	}
}
