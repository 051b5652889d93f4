/*
 * Asks the EAS session for one email with a text window, then reports the outcome to the supplied
 * listener. execute builds the message from the source identifier, sets the html flag and the
 * window, and dispatches it. handleResult publishes the item when property 10009 holds one and
 * otherwise reports ERROR, and any error reports ERROR too.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.service.eas.sync.EmailSyncHandler;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.e.c.sync.ItemFetcher;
import com.pelvitec.e.task.FolderSyncTask;
import com.pelvitec.sync2.SyncItemIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Fetches a range of an EAS email item and passes its text to the listener
 * as UTF-16LE bytes.
 * 
 * 
 */
public class FetchItemTask extends EasTask {

	private SyncItemIdentifier source;
	private long itemId;
	private TaskListener listener;
	private EmailMessage item;
	private String contentType;

	/**
	 * The window is passed as offset start and length end - start, so start 100 and end 300
	 * request 200 characters from offset 100.
	 */
	private int start;
	private int end;

	public FetchItemTask(SyncItemIdentifier source, long itemId,
			String contentType, EasEventHandler account, int start, int end,
			TaskListener listener) {
		super(TaskType.EAS_FETCH_ITEM, account);
		this.source = source;
		this.itemId = itemId;
		this.listener = listener;
		this.contentType = contentType;
		this.start = start;
		this.end = end;
	}

	@Override
	public void execute() {
		EmailSyncHandler builder = new EmailSyncHandler(getContext());
		EmailMessage message = builder.newEmailFor(source);
		// Only an exact "text/html" content type sets the html flag.
		message.setHtml("text/html".equals(contentType));

		// store window
		ItemFetcher.setWindow(message, start, end - start);

		FolderSyncTask task = new FolderSyncTask(message);
		dispatch(task);
	}

	private void publishItem(EmailMessage item) {
		applyParams(item);
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		try {
			String source = item.getText();

			CharBuffer buf = CharBuffer.wrap(source);
			// The encoder's backing array can be longer than the encoded bytes, so only the bytes
			// up to encoded.limit() are written.
			ByteBuffer encoded = Charset.forName("UTF-16LE").encode(buf);
			// UTF-16LE takes two bytes per char here, so the text "Hi" becomes four bytes.
			byte[] bytes = new byte[encoded.remaining()];
			encoded.get(bytes);
			output.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The listener is notified only after property 6 holds the stream; if the write failed the
		// stream is still published, empty.
		setProperty(6, output);
		listener.onResult(this, ResultCode.SUCCESS);
	}

	private void notifyNotFound() {
		applyParams(item);
		listener.onResult(this, ResultCode.ERROR);
	}

	private void applyParams(EmailMessage item) {
		setProperty(15, itemId);
		setProperty(16,
				EmailSyncHandler.contentTypeOf(item));
		setIntProperty(4, 0);
		setIntProperty(11, -1);
	}

	@Override
	protected void handleResult() {
		EmailMessage item = (EmailMessage) getProperty(10009);
		if (item != null) {
			publishItem(item);
		} else {
			notifyNotFound();
		}
	}

	@Override
	protected boolean handleKnownError(EasException exception) {
		// The listener gets ERROR first, and returning false lets resolveError still apply its
		// 403/449 check or build the error.
		notifyNotFound();
		return false;
	}
}
