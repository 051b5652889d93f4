/*
 * Runs a content sync through performSync using a copy of the properties whose truncation size is
 * 0. When the response arrives, onResponse sends every new message back through ItemFetcher,
 * sizing each body request from the stored truncation limit. It then hands the rewritten response
 * to the session's service queue. Because sync only alters the copy, filterByWindow still sees the
 * configured truncation size.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.Z7.service.eassync.EasSyncOperations;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;
import com.pelvitec.e.task.ServiceTask;

import java.util.List;

/**
 * Fetches mail with up to the configured truncation size of the message body
 */
public class FetchSyncTask extends ContentSyncTarget {
    /**
     * Never changed after construction; sync copies it and filterByWindow reads its truncation
     * size.
     */
    private SyncProperties syncProperties;

    public FetchSyncTask(ServiceTask transport, SyncProperties syncProperties) {
        super(transport);
        this.syncProperties = syncProperties;
    }
    

    @Override
    protected boolean onResponse(SyncSession session, SyncResponse response) throws EasException {
        // Fetch any new items
        response = filterByWindow(session, response, syncProperties);
        
        // The key is set to its own value.
        response.setKey(response.getKey());
        
        // True only when the session has a service to queue the response; without one the response
        // is not queued and false is returned.
        boolean result = false;
        EasSyncOperations service = session.getService();
        if (service != null) {
            service.queueResult(session.getCollection(), response);
            result = true;
        }

        return result;
    }

    @Override
    public SyncResponse sync(SyncSession state) throws EasException {
        return performSync(state, syncProperties.copy().setTruncationSize(0));
    }

    private SyncResponse filterByWindow(SyncSession session, SyncResponse response, SyncProperties syncProperties) throws EasException {
        List<EmailMessage> newItems = response.getContent().getNewItems();
        
        if (!newItems.isEmpty()) {
            for (EmailMessage message : newItems) {
                // A body whose missing size is below the limit is requested as HTML with no size.
                // Otherwise the window starts at zero with the limit as size. With a limit of
                // 300000, a missing size of 5000 clears truncation, while 400000 asks for 300000.
                if (message.getMissingBodySize() < syncProperties.getTruncationSize()) {
                    message.setHtml(true);
                    ItemFetcher.clearTruncation(message);
                } else {
                    ItemFetcher.applyWindow(message, syncProperties.getTruncationSize());
                }
            }
 
            ItemFetcher fetcher = new ItemFetcher(context);
            List<EmailMessage> fetchedItems = fetcher.fetchItems(newItems);
            // The originals are cleared from the list getNewItems returned, and the fetched
            // results are added to the content in their place.
            newItems.clear();
            response.getContent().addNewItems(fetchedItems);
        }

        return response;
    }
}
