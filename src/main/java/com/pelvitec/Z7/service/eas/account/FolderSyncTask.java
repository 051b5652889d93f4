/*
 * Runs the folder hierarchy sync for an account and, when it succeeds, moves on to email sync.
 * execute sends a sync request with the store's default key after stopping the session's state
 * machine. handleResult saves the new key, applies account settings, starts the email service,
 * stores folder changes and schedules email sync. A rejected key is handled by handleKnownError,
 * which resets the keys and sets property 61035 so handleResult runs the folder sync again.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.eas.keys.KeyStore;
import com.pelvitec.Z7.service.eas.sync.FolderSyncHandler;
import com.pelvitec.Z7.service.eassync.EasAccountStore;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.eassync.SyncRequestContext;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.e.task.SyncTask;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;

import java.util.List;
import java.util.logging.Level;

public class FolderSyncTask extends ProvisioningTask {

	private final EasAccountStore store;

	public FolderSyncTask(SyncRequestContext ctx, EasEventHandler account) {
		super(TaskType.EAS_FOLDER_SYNC, account, ctx);
		// The store is fetched once here and shared by execute, handleResult and handleKnownError,
		// which all read and write its sync keys.
		store = getContext().sendPendingTransmissions();
	}

	@Override
	public void execute() {
		SyncSession session = new SyncSession();
		session.setKey(store.getSyncKeyMap().getDefaultKey());
		getConnection().getStateMachine().stop();
		SyncTask task = new SyncTask(session);
		dispatch(task);
	}

	@Override
	protected void handleResult() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7EasProvisioningTask",
					"Folder hierarchy sync finished.");
		}
		// This check must come before the response is read: after a handled key error the task
		// finishes as SUCCESS with property 10009 null.
		if (getBoolean(61035, false)) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE,
						"Z7EasProvisioningTask",
						"resync of the folder hierarchy needed");
			}
			getAccount2().syncFolders(getRequestContext());
		} else {
			SyncResponse response = (SyncResponse) getProperty(10009);
			store.getSyncKeyMap().setDefaultKey(response.getKey());

			SyncContent content = response.getContent();
			// With no content no settings are applied, no email service starts and no email sync
			// is scheduled, though the new key was already saved.
			if (content != null) {
				/* Apply settings to user's account */
				applyAccountSettings();

				/*
				 * Start email synchronization after hierarchy sync done.
				 */
				getAccount().startService((short) 256);

				if (content.hasChanges()) {
					saveHierarchy(content);
				}

				getAccount2().scheduleEmailsSync();
			}
		}
	}

	private void saveHierarchy(SyncContent content) {
		FolderSyncHandler factory = new FolderSyncHandler(getContext());
		// New folders go through addFolder, updated ones through addFolderFromItem and deleted
		// ones through getFolderResult.
		for (Folder folder : (List<Folder>) content.getNewItems()) {
			factory.addFolder(folder);
		}

		for (Folder folder : (List<Folder>) content.getUpdatedItems()) {
			factory.addFolderFromItem(folder);
		}

		for (ServerItem folder : (List<ServerItem>) content.getDeletedItems()) {
			factory.getFolderResult(folder);
		}

		// The new items from this response are added to the folder store.
		store.getFolders().addFolders(content.getNewItems());
	}

	@Override
	protected boolean handleKnownError(EasException exception) {
		if (exception != null
				&& (exception instanceof EasInvalidSyncKeyException || exception
						.getErrorCode() == 400)) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE,
						"Z7EasProvisioningTask",
						"invalid sync key or error 400 caught during folder hierarchy sync key. code="
								+ exception.getErrorCode());
			}
			KeyStore keyStore = store.getSyncKeyMap();
			String key = keyStore.getDefaultKey();
			// A reset happens only when the previous key is a real one: with "5" the keys are
			// reset and true returned, while null, "" or "0" mean a full sync was already tried
			// and false lets the error be reported.
			if (key != null && key.length() > 0 && !key.equals("0")) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE,
							"Z7EasProvisioningTask",
							"previous sync key is: " + key
									+ ". retrying full sync");
				}
				keyStore.setDefaultKey(null);

				List<Folder> folders = store.getFolders().getFolders();
				if (folders != null) {
					for (Folder folder : folders) {
						keyStore.putKey(folder.getServerId(), "0");
					}
				}
				// try to sync again
				setProperty(61035, true);
				// Returning true makes resolveError yield null, so the task finishes as SUCCESS
				// and handleResult sees 61035.
				return true;
			} else if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE,
						"Z7EasProvisioningTask",
						"previous sync key is: " + key
								+ ". Sync was already tried");
			}
		}
		return false;
	}
}
