/*
 * Keeps at most one attachment download active for each account, item and part. start records a
 * downloader in a shared static list and submits its task to the account's session. The task's
 * callbacks pass progress and the outcome to the caller's listener, then remove the entry, so the
 * same part can be downloaded again. cancel finds the entry and asks its task to stop.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.transfer.TransferListener2;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.EasSessionManager;
import com.pelvitec.e.task.DownloadAttachmentTask;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class AttachmentDownloader {

    /**
     * Downloads in flight, guarded by their own monitor; entries match on account, item and part
     * only, not on source or destination.
     */
    private static final List activeDownloads = new LinkedList();

    private int accountId;
    private int itemId;
    private int partId;
    private String source;
    File file;
    TransferListener2 listener;
    private DownloadAttachmentTask transfer;

    /**
     * A request for a part already active is dropped with no callback, so its listener hears
     * nothing. Checking and submitting inside the lock keeps two callers from both passing the
     * check.
     */
    public static void start(final int accountId, final int itemId, final int partId, final String src, final File dst, final TransferListener2 listener) {
        synchronized (activeDownloads) {
	        final AttachmentDownloader download = new AttachmentDownloader(accountId, itemId, partId, src, dst, listener);
	        if (find(accountId, itemId, partId) == null) {
	            activeDownloads.add(download);
	            download.startDownload();
	        }
        }
    }

    public static void cancel(int accountId, int itemId, int partId) {
    	if (Z7Logger.isLoggable(Level.FINE)) { Z7Logger.log(Level.FINE, "EASAttachmentDownloader", "Download cancel requested"); };
    	AttachmentDownloader d;
    	// Only the lookup holds the lock; the task is cancelled after it is released. Unknown
    	// parts are ignored.
    	synchronized (activeDownloads) {
    		d = find(accountId, itemId, partId);
            if (d == null) {
                return;
            }
        }
        if (d.transfer != null) {
        	d.transfer.cancel();
        }
    }

    public AttachmentDownloader(final int accountId, final int itemId, final int partId, final String src, final File dst, final TransferListener2 listener) {
        this.itemId = itemId;
        this.partId = partId;
        this.source = src;
        this.accountId = accountId;
        this.file = dst;
        this.listener = listener;
    }

    private void startDownload() {
        final EasSession session = EasSessionManager.getInstance().getSession(accountId);
        // The task gets one listener for byte progress and one for the outcome; both keep this
        // downloader to reach its listener and its list entry.
        transfer = new DownloadAttachmentTask(source, file, new DownloadProgressListener(this));
        transfer.setListener(new DownloadCallbacks(this));
        session.submit(transfer);
    }

    /**
     * Linear scan; callers must hold the activeDownloads lock.
     */
    private static AttachmentDownloader find(int accountId, int itemId, int partId) {
        for (final Iterator i = activeDownloads.iterator(); i.hasNext();) {
            final AttachmentDownloader d = (AttachmentDownloader) i.next();
            if (d.accountId == accountId && d.itemId == itemId && d.partId == partId) {
                return d;
            }
        }
        return null;
    }

    /**
     * Called from the task callbacks. Takes the activeDownloads lock that start and cancel also
     * use.
     */
    final void removeFromActive() {
        synchronized (activeDownloads) {
            activeDownloads.remove(this);
        }
    }

}
