/*
 * Reacts to each item result of a move request. When the status equals 3, the mapping from the
 * source message key to the destination key is updated. The pending change of kind 2 with that
 * request id is then dropped from the mail handler's change list. Any other status, null included,
 * is only logged as severe.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.eas.model.MessageStatus;
import com.pelvitec.e.client.listener.SyncProgressListener;

import java.util.logging.Level;

public class EasMoveItemsResponseHandler implements SyncProgressListener {

    /**
     * Compared with equals, so a null status falls into the failure branch.
     */
    private static final Integer SUCCESS_STATUS = Integer.valueOf(3);

    private KeyMapper syncCallback;
    
    private EasAccount account;

        
    public EasMoveItemsResponseHandler(EasAccount account, KeyMapper syncCallback) {
        this.syncCallback = syncCallback;
        this.account = account;
    }

    @Override
    public void onProgress(MessageStatus messageStatus, int requestId) {
        if (SUCCESS_STATUS.equals(messageStatus.getStatus())) {
            // The key mapping is updated first, and the change is removed afterwards. The task for
            // 256 can be cast to EasSyncContentHandler because newServiceTask gives that class to
            // every id except 257 and 258.
            syncCallback.updateByServerKey(messageStatus.getSrcMessageId(), messageStatus.getDstMessageId(), null);
            
            //removing change from change list
            EasSyncContentHandler contentHandler = (EasSyncContentHandler) 
                            account.getServiceTask((short) 256);

            // Removal happens under the handler's lock so no one sees the change list mid-update.
            synchronized (contentHandler){
                contentHandler.removeChange((short) 2, requestId);
            }                
        } else {
            if (Z7Logger.isLoggable(Level.SEVERE)){
                Z7Logger.log(Level.SEVERE, "Z7EasMoveItemsResponseHandler", "MoveItems failed with status: " +
                        messageStatus.getStatus());
            }
        }
    }

}
