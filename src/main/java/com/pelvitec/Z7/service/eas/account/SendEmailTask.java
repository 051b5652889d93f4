/*
 * Sends an email through the EAS session and, once that succeeds, drops the pending change from
 * the email handler and deletes the local copy; errors get the default handling because
 * handleKnownError returns false.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.eassync.EasSyncContentHandler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.EmailMessage;

import java.util.logging.Level;

/**
 * Send email to server
 * 
 * 
 */
public class SendEmailTask extends EasTask {

	private int readState;
	private EmailMessage email;
	private int folderId;
	private int messageId;

	public SendEmailTask(int folderId, int messageId, EmailMessage email,
			int readState, EasEventHandler account) {
		super(TaskType.EAS_SEND_EMAIL, account);

		this.email = email;
		this.folderId = folderId;
		this.messageId = messageId;
		this.readState = readState;
	}

	@Override
	public void execute() {
		getContext().getFolderStore();

		com.pelvitec.e.task.SendEmailTask sendTask = new com.pelvitec.e.task.SendEmailTask(email);
		dispatch(sendTask);
	}

	@Override
	protected void handleResult() {

		EasSyncContentHandler syncTask = (EasSyncContentHandler) getContext()
				.getServiceTask((short) 256);

		// Removing the change and saving happen while holding the handler's lock, so code that
		// locks the same handler never sees one without the other.
		synchronized (syncTask) {
			/*
			 * Remove the change and commit the change log
			 */
			syncTask.removeChange((short) 1, readState);
			syncTask.getCredentials().save();
		}
		try {
			// A failed local delete is only logged; the send still counts as successful.
			getContext().getFolderStore().deleteMailLocal(folderId, messageId);
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE,
						"Z7SendEmailTask",
						"[ADC.deleteMailLocal] failed", e);
			}
		}
	}

	@Override
	protected boolean handleKnownError(EasException exception) {
		return false;
	}
}
