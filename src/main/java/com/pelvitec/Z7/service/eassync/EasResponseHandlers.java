/*
 * Bundles the three listeners for server responses, all built once in the constructor for one
 * account. The meeting handler and the move items handler share the same key store from the
 * account store, so both update a single key mapping. The settings handler writes the account's
 * email address.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.eas.store.EventStore;
import com.pelvitec.e.client.listener.ListenerSet;
import com.pelvitec.e.client.listener.MeetingResponseListener;
import com.pelvitec.e.client.listener.SettingsListener;
import com.pelvitec.e.client.listener.SyncProgressListener;

/**
 * This is a composite class which implements a set of listeners that handle various server responses.
 */
public class EasResponseHandlers implements ListenerSet {

    private MeetingResponseListener meetingHandler;
    private SyncProgressListener moveItemsHandler;
    private SettingsListener settingsHandler;
    private EasAccount account;

    /**
     * sendPendingTransmissions creates the account store here if it does not exist yet.
     */
    public EasResponseHandlers(EasAccount account) {

        this.account = account;

        KeyMapper syncCallback = account.sendPendingTransmissions().getKeyStore();
        EventStore requestMap = account.sendPendingTransmissions().getMeetingRequests();

        meetingHandler = new EasMeetingResponseHandler(syncCallback, requestMap);
        moveItemsHandler = new EasMoveItemsResponseHandler(account, syncCallback);
        settingsHandler = new EasSettingsResponseHandler(account);
    }

    @Override
    public MeetingResponseListener getMeetingListener() {
        return meetingHandler;
    }

    @Override
    public SyncProgressListener getProgressListener() {
        return moveItemsHandler;
    }

    @Override
    public SettingsListener getSettingsListener() {
        return settingsHandler;
    }
}
