package com.pelvitec.Z7.service.eas.sync;

import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.SyncItemInfo;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.e.task.SyncFolderType;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.IntStringKey;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemResult;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncRequest;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.ValueItem;

/**
 * Mirrors server folders into the local folder store.
 */
public class FolderSyncHandler extends SyncHandler {

    public FolderSyncHandler(EasAccount account) {
        super(account, SyncFolderType.Folders);
    }

    public ResultCode addFolder(Folder folder){
        SyncItem item = toItem(folder);//convert server item to sync items
        ValueItem valueItem = new ValueItem(2);
        valueItem.setValue(folder.getDisplayName());

        item.setItemData(valueItem);
        ResultCode retval = ResultCode.OK;

        SyncMapItem mapItem = getSettings().getSyncMapItem(item.getId());
        // A folder that already has a map entry is updated through the transport and is not
        // created again.
        if (null != mapItem){
            //if the folder is already there, we simply update the information
            SyncItemResult result = getTransport().openSessionWithOptions(null, item, mapItem);
            retval = (result).getResult();

        } else{//create the folder from syncml
            //we first look up the parent folder
            SyncRequest parentFolder[] = new SyncRequest[1];
            retval = getSettings().lookupDetailedKey(item.getParentFolderId(), parentFolder);

            if (!ResultCode.isFailure(retval)) {
                SyncMessage remoteItem[] = new SyncMessage[1];
                SyncRequest localItems[] = new SyncRequest[1];
                SyncTransport transportIds[] = new SyncTransport[1];
                // The item id is passed as the folder type to createFolder.
                retval = createFolder(parentFolder[0], new ValueItem(item.getItemData()), localItems, transportIds, item.getId());

                if (!ResultCode.isFailure(retval)) {
                    // The created folder identifier is used as both the local item and the remote
                    // item of the new map entry.
                    remoteItem[0] = localItems[0];

                    if (transportIds[0] != null) {
                        // The last argument records whether createFolder returned PENDING.
                        retval = getSettings().addItemRemote(item.getParentFolderId(), item.getId(), remoteItem[0], transportIds[0], item.getDataType(), item.getRemoteChangeCount(), retval.equals(ResultCode.PENDING));

                        if (ResultCode.isFailure(retval)) {
                            //problem with creating the folder
                        }
                    }

                }
            }
        }

        return retval;
    }

    protected ResultCode createFolder(SyncRequest parentFolder, ValueItem entry, SyncRequest localItems[], SyncTransport transportIds[],  int folderType){
        ResultCode retval = ResultCode.OK;

        ClientMailSyncDataStore persistence = getPersistence();
        int parentLocalId = -1;
        if (null != parentFolder)
            parentLocalId = ((FolderIdentifier)parentFolder).getLocalId();

        // Types above 108 are stored as plain folders of type 0 and never reuse an existing
        // special folder.
        if (folderType > 108) {
            //not a folder type, we don't need to process that
            folderType = 0;
        }

        else{ //If we find the same folder type, reuse the existing folder
            Integer retvalInteger = persistence.getFolderIdForSpecial(folderType);
            // A special folder that already exists is reused, and nothing new is saved.
            if (retvalInteger != null && retvalInteger> 0){
                localItems[0] = new FolderIdentifier(retvalInteger, folderType);
                transportIds[0] = new IntStringKey(parentLocalId, entry.getValue());
                return ResultCode.OK;
            }

        }

        // only the inbox (special 1) is kept in sync from the start; the folder list turns on others
        SyncItemInfo folderInfo = new SyncItemInfo(0,entry.getValue(), parentLocalId, folderType, folderType == 1);

        persistence.saveSyncItemInfo(folderInfo);
        localItems[0] = new FolderIdentifier(folderInfo.localId, folderInfo.level);
        transportIds[0] = new IntStringKey(parentLocalId,folderInfo.label);

        return retval;
    }

    public ResultCode addFolderFromItem(Folder folder) {
        SyncItem item = toItem(folder);

        clearDeletedFlags(folder);

        ValueItem valueItem = new ValueItem(2);
        valueItem.setValue(folder.getDisplayName());

        item.setItemData(valueItem);
        item.setUpdateType(2);

        SyncItemResult syncItemResult = getTransport().openSession(null, item);
        if(syncItemResult != null && syncItemResult.getResult() != null) {
            return syncItemResult.getResult();
        }

        return ResultCode.OK;
    }


    private void clearDeletedFlags(ServerItem changedItem) {
        int localId = helper.getLocalKeyForServerKey(changedItem.getServerId());
        SyncMapItem mapItem = getSettings().getSyncMapItem(localId);

        if(mapItem != null) {
           short flag = 1;

           for(int i = 0; i<8 ; i++) {
               short status = (short)(flag<<i);
               mapItem.removeFlags(status);
           }
        }
    }

    /**
     * Get the folder sync result for the remote item stored in the client side map.
     * @param folder Folder to get result for.
     * @return ResultCode, OK if the folder has no map entry.
     */
    public ResultCode getFolderResult(ServerItem folder) {

        String serverKey = folder.getServerId();
        // The unboxing throws if the server id has no local mapping.
        int localId = helper.getLocalKeyForServerKey(serverKey).intValue();

        SyncRequest syncRequest = null;
        // Find the entry in the map items collection
        SyncMapItem item = getSettings().getSyncMapItem(localId);
        if (null != item) {
            syncRequest = (SyncRequest) item.getNativeKey();
            return getPersistence().sendRequest(syncRequest);
        }

        return ResultCode.OK;
    }
}
