/*
 * Handles the outcome of one mail body download task. On success it stores the text in the
 * message's body or html_body field, clears the missing flag once the body is complete, reports
 * progress, and submits the next chunk with a fresh listener while more is to be read. On
 * REMOTE_NOT_READY it resubmits the same request after 15 seconds with a listener whose retry
 * count is one higher. Other errors, and retries that run out, go to sendBodyDownloadError.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.util.TextCodec;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.sync2.PartialSyncDataInfo;
import com.pelvitec.sync2.SyncMessage;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;

class MailBodyDownloadListener implements TaskListener {

    final ServiceAdapter service;
    /**
     * Counts REMOTE_NOT_READY retries already made for this request; each retry or further chunk
     * uses a new listener rather than this one.
     */
    private final int retryCount;

    MailBodyDownloadListener(ServiceAdapter service) {
        this(service, 0);
    }

    private MailBodyDownloadListener(ServiceAdapter service, int retryCount) {
        this.service = service;
        this.retryCount = retryCount;
    }

    @Override
    public void onResult(Task task, ResultCode resultCode) {

        Account2 account = task.getAccount();

        // Task slots are read up front because the retry and the next-chunk request both resubmit
        // these same values.
        SyncMessage syncMessage = (SyncMessage) task.getObject(14);
        long msgId = (Long) task.getObject(15);
        int fromChunk = task.getInt(4, 0);
        int toChunk = task.getInt(5, 0);
        String contentType = task.getString(16);
        PartialSyncDataInfo info = (PartialSyncDataInfo) task.getObject(13);

        if (ResultCode.isError(resultCode)) {

            if (ResultCode.REMOTE_NOT_READY.equals(resultCode)) {
                // retry when the remote endpoint was not ready
                if (this.retryCount < 2) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "FAILED to download body because remote endpoint was not ready, retrying after delay.");
                    }

                    MailBodyDownloadListener listener = new MailBodyDownloadListener(service, this.retryCount + 1);

                    // Delay the retry by 15 seconds.
                    service.taskManager.submitMailBodyDownloadDelayed(new ByteArrayOutputStream(), account, msgId, syncMessage, info, fromChunk, toChunk, true, contentType, listener, 15L * 1000L);
                } else {
                    service.sendBodyDownloadError(msgId, contentType, resultCode);
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "FAILED to download body after 2 retries. Aborting.");
                    }
                }
            } else {
                // Any other error is reported at once, without a retry.
                service.sendBodyDownloadError(msgId, contentType, resultCode);
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "FAILED to download body: " + resultCode);
                }
            }

        } else {

            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "taskFinished, readmore");
            }

            // Update the content of the message.
            byte[] data = ((ByteArrayOutputStream) task.getObject(6)).toByteArray();
            String body = TextCodec.bytesToChars(data);
            int size = task.getInt(11, 0);
            // Slot 11 is compared with fromChunk: a value of 3 with fromChunk 3 counts as fully
            // downloaded, but with fromChunk 2 it does not.
            boolean fullyDownloaded = size <= fromChunk;
            boolean readMore = task.getBoolean(12, false);
            try {
                // Any exception while storing, including a null content type, is caught below, so
                // progress is still reported and the next chunk can still be requested.
                boolean isHtml = contentType.equals("text/html");
                String field = isHtml ? "html_body" : "body";
                // The decoded text replaces the whole field of message msgId in store 3 for this
                // account.
                service.serviceContext.getStore(3, account.accountId).updateItem((int) msgId, field, body);

                // The missing flags are cleared only once the body is complete; an HTML body also
                // sets message_content_type.
                if (fullyDownloaded) {
                    ContentValues emailValues = new ContentValues();
                    if (isHtml) {
                        emailValues.put("missing_html_body", 0);
                        emailValues.put("message_content_type", "text/html");
                    } else {
                        emailValues.put("missing_body", 0);
                    }
                    service.service.getContentResolver()
                            .update(EmailsContract.EMAILS_URI
                                    , emailValues
                                    , "account_id=" + account.accountId
                                            + " AND _id="
                                            + msgId
                                    , null
                            );
                }

            } catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ServiceAdapter", "Failed to update downloaded mail body", ex);
                }
            }

            // Notify clients that the download has progressed
            service.sendDownloadProgress(msgId, readMore && !fullyDownloaded, true, contentType);

            // if there's anything else to download, do it
            if (readMore && !fullyDownloaded) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "Submitting next chunk download");
                }

                // A fresh listener restarts the retry count at 0, so each chunk gets its own two
                // retries; the request reuses this task's values with a new output stream.
                MailBodyDownloadListener listener = new MailBodyDownloadListener(service);
                service.taskManager.submitMailBodyDownload(new ByteArrayOutputStream(), account, msgId, syncMessage, info, fromChunk, toChunk, true, contentType, listener);
            }
        }

    }
}
