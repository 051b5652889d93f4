package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;

/**
 * Sync service interface, responsible for managing sync messages.
 */
public interface SyncService {

    /**
     * Sends several requests in one call; direction is passed through as given.
     */
    public ResultCode sendRequests(int direction, SyncRequest[] reqs);

    /**
     * Sends a request with no data.
     *
     * @param request The request to send.
     * @return The result of the send operation.
     */
    public ResultCode sendRequest(SyncRequest request);

    /**
     * Sends an outgoing message with data and additional items.
     *
     * @param request Request message.
     * @param data The item data to send.
     * @param items Additional items to pack in the same request.
     * @return The result of the send operation.
     */
    public ResultCode sendWithItems(SyncRequest request, SyncItemData data,
                                    SyncMessage[] items);

    /**
     * Sends an outgoing message with data, additional items and file
     * transports.
     *
     * @param request Request message.
     * @param data The item data to send.
     * @param items Additional items to pack in the same request.
     * @param files File transports to be sent with the message.
     * @return The result of the send operation.
     */
    public ResultCode sendWithItemsAndFiles(SyncRequest request,
                                            SyncItemData data,
                                            SyncMessage[] items,
                                            SyncTransport[] files);

    /**
     * Sends an outgoing message.
     *
     * @param request Base request to send
     * @param results Message into which arriving results should be placed.
     * @return The result of the send operation.
     */
    public ResultCode sendMessage(SyncRequest request, SyncMessage results);

    /**
     * Sends a request/result message frame along with additional items and
     * files.
     *
     * @param request Message to use as the request
     * @param results Message to use as the expected result message
     * @param reqData Item data to use as the request data block.
     * @param request2 Additional request
     * @param reqItems Additional items being packaged in the same request.
     * @param reqFiles File attachments being sent with the request.
     * @return The result of the send operation.
     */
    public ResultCode sendFullMessage(SyncRequest request,
                                      SyncMessage results,
                                      SyncItemData reqData,
                                      SyncRequest request2,
                                      SyncMessage[] reqItems,
                                      SyncTransport[] reqFiles);

    /**
     * Sends a request frame with data.
     *
     * @param request Message to send
     * @param results Message to use for the results
     * @param reqData Data to accompany the request
     * @param reqItems Additional request items
     * @param reqFiles Attached files associated with the request
     */
    public ResultCode sendMessageWithData(SyncRequest request,
                                          SyncMessage results,
                                          SyncItemData reqData,
                                          SyncMessage[] reqItems,
                                          SyncTransport[] reqFiles);

    /**
     * Sends a request frame with data, request attachments and result
     * attachments.
     *
     * @param request Message to send
     * @param results Message to use for the results
     * @param reqData Data to accompany the request
     * @param reqItems Additional request items
     * @param reqFiles Attached files associated with the request
     * @param resItems Additional result items
     * @param resFiles Attached files associated with the results
     */
    public ResultCode sendMessageWithAttachments(SyncRequest request,
                                                 SyncMessage results,
                                                 SyncItemData reqData,
                                                 SyncMessage reqItems[],
                                                 SyncTransport reqFiles[],
                                                 SyncMessage resItems[],
                                                 SyncTransport resFiles[]);

    /**
     * Sends a request frame with several data blocks.
     *
     * @param request Message to send
     * @param results Message to use for the results
     * @param reqData Data blocks to accompany the request
     */
    public ResultCode sendMessageBatch(SyncRequest request,
                                               SyncMessage results,
                                               SyncItemData[] reqData);

    /**
     * Requests that the specified request be terminated.
     *
     * @param request Message to cancel
     */
    public ResultCode cancelRequest(SyncRequest request);

    /**
     * Requests that the specified message be terminated.
     *
     * @param request Message to cancel
     * @param results Results message registered for the request
     * @param addlMessages Additional request data
     * @param addlData Additional request data
     */
    public ResultCode cancelMessage(SyncRequest request,
                                    SyncMessage results,
                                    SyncItemData addlMessages[],
                                    SyncItemData addlData);

    /**
     * Requests that the specified message with data be terminated.
     *
     * @param request Message to cancel
     * @param results Results message registered for the request
     * @param addlMessages Additional request data
     * @param addlData Additional request data
     */
    public ResultCode cancelMessageWithData(SyncRequest request,
                                            SyncMessage results,
                                            SyncItemData addlMessages[],
                                            SyncItemData addlData);

    /**
     * @param description String description of the request
     * @param reqData Data associated with the request
     * @param reqItems Additional request items
     * @param blobs Additional requests
     * @param reqFiles Attached files associated with the request
     */
    public ResultCode sendNamedMessage(String description,
                                       ValueItem reqData,
                                       SyncRequest reqItems[],
                                       SyncRequest blobs[],
                                       SyncTransport reqFiles[]);

    /**
     * @param description String operation descriptor.
     * @param reqData Data associated with the request
     * @param reqItems Additional request items
     * @param reqFiles Attached files associated with the request
     */
    public ResultCode sendNamedRequestWithData(SyncRequest request,
                                               String description,
                                               SyncItemData reqData,
                                               SyncMessage[] reqItems,
                                               SyncTransport[] reqFiles);

    /**
     * @param description String operation descriptor.
     */
    public ResultCode sendNamedRequest(SyncRequest request, String description);

    /**
     * @param name Name of the request
     */
    public ResultCode sendByName(String name);

    /**
     * @param reqData Data associated with the request
     * @param reqItems Additional request items
     * @param blobs Additional requests
     * @param reqFiles Attached files associated with the request
     */
    public ResultCode sendRequestWithResults(SyncRequest request,
                                             ValueItem reqData,
                                             SyncRequest reqItems[],
                                             SyncRequest blobs[],
                                             SyncTransport reqFiles[]);

    /**
     * @param reqData Data associated with the request
     * @param reqItems Additional requests associated with the request
     * @param reqFiles Attached files associated with the request
     */
    public ResultCode sendRequestWithFiles(SyncRequest request,
                                           ValueItem reqData,
                                           SyncRequest reqItems[],
                                           SyncTransport reqFiles[]);

    public ResultCode sendRequestWithTypes(SyncRequest request,
                                           ValueItem[] reqData);

    /**
     * @param ids Item ids of the items in this request
     */
    public ResultCode sendRequestWithIds(SyncRequest request, int[] ids);

    /**
     * Sends a sync item.
     *
     * @param item Sync item to include
     */
    public ResultCode sendSyncItem(SyncItem item);

    /**
     * Merges sync item data.
     *
     * @param item1 Item to merge into (left)
     * @param item2 Item to merge from/with (right)
     * @param newItem Destination items
     */
    public ResultCode mergeSyncItems(SyncItemData item1,
                                     SyncItemData item2,
                                     SyncItemData[] newItem);

    /**
     * @param invoked The request the status belongs to
     * @param result The result code for the request
     */
    public void onRequestStatus(SyncRequest invoked, ResultCode result);

    /**
     * @param key Property key
     * @param value Value assigned to the property
     */
    public void setProperty(short key, Object value);

    /**
     * @param key Property key
     * @param value Value assigned to the property
     * @param changedSTTP Status of the change
     */
    public void setPropertyWithStatus(short key,
                                      Object value,
                                      ResultCode changedSTTP);
    
    /**
     * Returns whether the sync item in the result message is acceptable for the original request;
     * clientErrorReport is passed in alongside.
     */
    public boolean checkSyncItem (
        SyncRequest origRequest,
        SyncMessage resultMessage,
        SyncItem curSyncItem,
        ResultCode clientErrorReport);
    
    /**
     * Stream counterpart of checkSyncItem, checking a client stream against the request and its
     * result message.
     */
    public boolean checkSyncStream (
        SyncRequest origRequest,
        SyncMessage resultMessage,
        SyncTransport clientStream,
        SyncItem itemError);
    
    /**
     * State queries reported as result codes rather than separate types.
     */
    public ResultCode getConnectionState();

    public ResultCode getSyncState();

    public ResultCode getProgress();
}
