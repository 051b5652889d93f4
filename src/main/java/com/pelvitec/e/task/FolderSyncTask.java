/*
 * Runs an ItemFetcher bound to this task to fetch the single given message, and returns whatever
 * the fetcher returns.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.e.c.sync.ItemFetcher;

public class FolderSyncTask extends ServiceTask {

	private EmailMessage message;
	
	public FolderSyncTask(EmailMessage message) {
		this.message = message;
	}
	
	@Override
	public Object execute() throws EasException {
		ItemFetcher fetcher = new ItemFetcher(this);
		return fetcher.fetchItem(message);
	}

}
