/*
 * Syncs the content of a list of folders one request at a time, then starts the session's state
 * machine on them. execute stops the state machine and sends the first folder. The
 * onResult(Object) override hands each response to the handler for the folder's type and sends the
 * next folder, finishing the task only after the last. index is the shared cursor into folders
 * used by onResult and handleKnownError. On success handleResult either restarts sync from a
 * folder whose key was reset, marked by property 31997, or posts sync done, subscribes the folders
 * and starts the state machine.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.eassync.EasContactsSyncHandler;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.eassync.EasSyncContentHandler;
import com.pelvitec.Z7.service.eassync.EasSyncHandlerBase;
import com.pelvitec.Z7.service.eassync.EasSyncOperations;
import com.pelvitec.Z7.service.eassync.CalendarSyncHandler;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.e.task.SyncFolderType;
import com.pelvitec.e.task.SyncTask;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class SyncContentTask extends EasTask {

	private Folder[] folders;

	/**
	 * Points at the folder whose request is in flight; it only grows, one step per response.
	 */
	private int index = 0;

	private CalendarSyncHandler calendarAdapter;

	private EasSyncContentHandler emailAdapter;

	private EasContactsSyncHandler contactsAdapter;

	public SyncContentTask(Folder[] folders, EasEventHandler account) {
		super(TaskType.EAS_SYNC_CONTENT, account);

		setFlags(3);

		this.folders = folders;
		// The three type handlers are fetched once by service id and reused for every folder.
		this.calendarAdapter = (CalendarSyncHandler) getAccount()
				.getServiceTask((short) 257);
		this.emailAdapter = (EasSyncContentHandler) getAccount().getServiceTask(
				(short) 256);
		this.contactsAdapter = (EasContactsSyncHandler) getAccount()
				.getServiceTask((short) 258);

	}

	public SyncContentTask(List<Folder> folders, EasEventHandler account) {
		this((Folder[]) folders.toArray(new Folder[folders.size()]), account);
	}

	public SyncContentTask(Folder folder, EasEventHandler account) {
		this(new Folder[] { folder }, account);
	}

	@Override
	public void execute() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7SyncTask",
					"starting EAS sync for account: " + getContext().email);
		}
		// An empty folder array sends nothing.
		if (folders.length > 0) {
			getConnection().getStateMachine().stop();

			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask",
						"syncing folder content: "
								+ (folders[0].getDisplayName()));
			}
			sendFolderSyncRequest(folders[0]);
		}
	}

	@Override
	public void onResult(Object result) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7SyncTask",
					"sync of the folder content finished");
		}
		getContext().cancelReconnect();
		// A null result skips parsing but still advances to the next folder; a folder type with no
		// handler throws.
		if (result != null) {
			EasSyncOperations adapter = getAdapter(folders[index]
					.getFolderType());
			if (adapter != null) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "Z7SyncTask",
							"syncing folder content: "
									+ (folders[index].getDisplayName()));
				}
				// parse content
				adapter.queueResult(folders[index], (SyncResponse) result);
			} else {
				throw new RuntimeException("Content processing is not implemented");
			}
		}

		// try next folder
		if (++index < folders.length) {
			// get next folder from the list
			sendFolderSyncRequest(folders[index]);
		} else {
			getScheduler().finishTask(this, ResultCode.SUCCESS);
		}
	}

	private void sendFolderSyncRequest(Folder folder) {

		SyncSession session = new SyncSession();
		session.setCollection(folder);
		// The handler chosen by folder type is both the session's service and the source of its
		// sync key.
		session.setService(getAdapter(folder.getFolderType()));
		// the folder's last sync key, as its handler stored it ("0" for a folder never synced)
		session.setKey(session.getService().getSyncKey(folder));

		SyncTask task = new SyncTask(session);
		dispatch(task);
	}

	@Override
	protected void handleResult() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7SyncTask",
					"Folder(s) content sync finished.");
		}
		// Property 31997 is set only by handleKnownError; since a handled error finishes as
		// SUCCESS, the resync case lands here.
		Object resync = getProperty(31997);
		if (resync instanceof Integer) {
			int idx = (Integer) resync;

			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask",
						"resync of the folder(s) content needed");
			}
			Folder folder = folders[idx];
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask",
						"Resync needed for folder: " + folder.getServerId());
			}
			// rebuild folders list from specific index to the end
			if (idx > 0 && idx < folders.length) {
				getSettings()
						.debug("Z7SyncTask",
								"resync needed not from the first folder. rebuilding folders array");

				Folder[] list = new Folder[folders.length - idx];
				System.arraycopy(folders, idx, list, 0, list.length);
				folders = list;
			}

			getAccount2().syncItems(folders);
		} else {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask",
						"sync of all folders content finished.");
			}
			// We are finished with sync. Fire event to UI for all sync events
			// are processed
			CallbackDispatcher.postCallbackWithArg(
					CallbackType2.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE,
					getAccount().getAccountId());
			// begin fetch
			getConnection().getStateMachine().subscribe(folders);
			getConnection().getStateMachine().start();
		}
	}

	/**
	 * Resolves adapter for a specific type
	 * 
	 * @param type
	 * @return
	 */
	private EasSyncOperations getAdapter(SyncFolderType type) {
		EasSyncHandlerBase adapter = null;

		// resolve target adapter
		switch (type) {
		case Email:
			adapter = emailAdapter;
			break;
		case Calendar:
			adapter = calendarAdapter;
			break;
		case Contacts:
			adapter = contactsAdapter;
			break;
		}
		return adapter;
	}

	@Override
	protected boolean handleKnownError(EasException exception) {
		// Sync done is posted for every error, before the error type is checked.
		CallbackDispatcher.postCallbackWithArg(
				CallbackType2.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE,
				getAccount().getAccountId());
		if (exception != null
				&& (exception instanceof EasInvalidSyncKeyException || exception
						.getErrorCode() == 400)) {
			Folder folder = folders[index];
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask",
						"invalid sync key or error 400 caught during folder '"
								+ folder.getServerId() + "' sync key. code="
								+ exception.getErrorCode());
			}
			EasSyncOperations adapter = getAdapter(folder.getFolderType());
			String key = adapter.getSyncKey(folder);
			// As in the folder hierarchy sync, only a real previous key is reset: null, "" or "0"
			// mean a full sync was already tried, and false is returned.
			if (key != null && key.length() > 0 && !key.equals("0")) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "Z7SyncTask",
							"previous sync key is: " + key
									+ ". retrying full sync");
				}

				// Only this folder's key is reset, by server id; the other folders keep theirs.
				getContext().sendPendingTransmissions().getSyncKeyMap().putKey(
						folder.getServerId(), "0");
				// try to sync again
				setProperty(31997, index);
				return true;
			} else if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7SyncTask",
						"previous sync key is: " + key
								+ ". Sync was already tried");
			}
		}
		return false;
	}

	@Override
	public boolean isSimilarTo(Task task) {

		if (!super.isSimilarTo(task)) {
			return false;
		}

		if (!(task instanceof SyncContentTask)) {
			return false;
		}

		SyncContentTask that = (SyncContentTask) task;

		if (this.folders == null) {
			if (that.folders == null) {
				// Two tasks with no folder array count as similar, since the base check already
				// passed above.
				return super.isSimilarTo(task);
			}
			return false;
		} else if (that.folders == null) {
			return false;
		}
		return Arrays.asList(this.folders).containsAll(
				Arrays.asList(that.folders));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Z7SyncTask {");
		builder.append("mFolders=").append(Arrays.toString(folders));
		builder.append("}");
		return builder.toString();
	}
}
