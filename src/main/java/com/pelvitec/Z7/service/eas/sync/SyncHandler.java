/*
 * Base for folder sync handlers bound to one account and folder type. It obtains the key mapper,
 * folder store, service task and settings from the account, and its subclasses share the protected
 * helper and service. It turns server items into local SyncItem records whose keys come from the
 * key mapper and whose type flag follows the folder type.
 */
package com.pelvitec.Z7.service.eas.sync;

import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStore;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.e.task.SyncFolderType;
import com.pelvitec.sync2.SyncCallback;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncMapProcessor;

public abstract class SyncHandler {

    protected KeyMapper helper;
    protected EasAccount service;
    private SyncFolderType type;

    public SyncHandler(EasAccount hub, SyncFolderType type) {
        this.service = hub;
        this.type = type;
        // The key mapper is fetched once at construction from the result of
        // sendPendingTransmissions, so every conversion in a handler uses the same helper.
        helper = service.sendPendingTransmissions().getKeyStore();
    }


    /**
     * The switch has only a default branch, so every folder type yields 256, and getTransport and
     * getSettings always use the account's task for that code.
     */
    private short typeCode() {
        switch (type) {
            default:
                return 256;
        }
    }

    protected SyncMapProcessor getSettings() {
        return getTransport().getConfig();
    }

    protected ClientMailSyncDataStore getPersistence() {
        return service.getFolderStore();
    }

    protected SyncCallback getTransport() {
        return service.getServiceTask(typeCode());
    }

    protected SyncItem toItem(ServerItem sik) {
        // Both the item's server key and its parent id are mapped to local integer keys through
        // the key mapper before the item is built.
        return createItem(helper.resolveKey(sik), helper.getLocalKeyForServerKey(sik.getParentId()));
    }

    private SyncItem createItem(int localKey, int parentKey) {
        // Both short arguments are zero and update flags are reset to 0 right after construction,
        // so only the two keys and the type flag differ between items.
        SyncItem rv = new SyncItem(parentKey, localKey, (short) 0, (short) 0, typeFlag());
        rv.setUpdateFlags(0);
        return rv;
    }

    // item type code: 1 for folders, 101 for mail, 0 otherwise
    private short typeFlag() {
        int flag = 0;
        switch (type) {
            case Email:
                flag = 101;
                break;
            case Folders:
                flag = 1;
                break;
        }
        return (short) flag;
    }
}
