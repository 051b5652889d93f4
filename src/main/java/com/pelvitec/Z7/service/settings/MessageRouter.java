package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.settings.AccountServiceMessage;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingValue;
import com.pelvitec.settings.SettingsHandler;
import com.pelvitec.settings.SettingsHandler2;
import com.pelvitec.settings.SettingsOperations;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Settings mediator of an account: keeps the service states of the account
 * and builds the settings messages sent to the peer.
 */
public class MessageRouter extends SettingsHandler {

    protected Account2 account;
    private final ClientCore context;

    private IntArrayMap items;

    /**
     * Initializes a new instance of the SDSettingsMediator class.
     * 
     * @param acc
     *            The account; its id is the local instance id.
     * @param peerAddress
     *            The peer address.
     */
    public MessageRouter(ClientCore clientContext, final Account2 acc,
            TransportAddress peerAddress) {
        // The account id is narrowed to a byte for the local instance id, so ids above 127 wrap,
        // e.g. 300 becomes 44.
        super((byte) acc.getAccountId(), peerAddress);
        context = clientContext;

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "SDSettingsMediator",
                    "SDSettingsMediator: localInstanceId="
                            + (acc != null ? Integer.toString(acc.getAccountId()) : "null")
                            + " peerAddress=" + peerAddress);
        }
        account = acc;
    }

    /**
     * Gets the service state for the specified service identifier.
     * 
     * @param serviceId
     *            The service identifier.
     * @return The service state, or null.
     */
    public SettingsHandler2 findServiceState(short serviceId) {
        SettingsHandler2 state = null;
        if (items != null && items.containsKey(serviceId)) {
            state = (SettingsHandler2) (items.get2(serviceId));
        } else {
            switch (serviceId) {
            case 0:

                // Service 0 always gets a state: when nothing is stored, defaults are populated
                // and committed once, so later loads find them.
                state = account.loadServiceSettings(serviceId);
                if (state == null) {

                    state = new ClientSettingsStorage(account, context);
                    SettingsHelper.populateDefaults(state, UnsharedCommon.getPrefsByIndex(account.accountId));
                    state.commit();
                }
                break;
            case 256:
            case 257:
            case 258:
            case 281:
            case 282:
            case 283:
            case 284:
                // For these services a missing stored state stays null and is not cached.
                state = account.loadServiceSettings(serviceId);
                break;
            }
            if (items == null) {
                items = new IntArrayMap();
            }
            // Only a non-null result is cached, so a later call for a missing state loads again.
            if (state != null) {
                items.put(serviceId, state);
            }
        }
        return state;
    }

    /**
     * When one of the services is created, then add the items for the service
     * to the list that will be actually dealt by the ancestor.
     * 
     * @param serviceId
     *            the id of the service.
     */
    @Override
    protected void onContextCreated(short serviceId, SettingsOperations sops) {
        // Service 0 also brings in 256, and 256 also brings in 0, so both handlers are registered
        // whichever one is created first.
        Vector list = new Vector();
        switch (serviceId) {
        case 0:
            list.addElement(findServiceState((short) 0));
            list.addElement(findServiceState((short) 256));
            break;
        case 256:
            list.addElement(findServiceState((short) 0));
            // falls through to add the requested state as well
        case 257:
        case 258:
        case 281:
        case 282:
        case 283:
        case 284:
            list.addElement(findServiceState(serviceId));
            break;
        }
        Enumeration iter = list.elements();
        while (iter.hasMoreElements()) {
            SettingsHandler2 item = (SettingsHandler2) iter.nextElement();
            sops.addHandler(item);
            // Defaults are populated after the handler is added, so it already belongs to the
            // operations when values are filled.
            SettingsHelper.populateDefaults(item, UnsharedCommon.getPrefsByIndex(account.accountId));
        }
    }

    /**
     * This method builds the settings message.
     * 
     * @return {@link ResultCode#SUCCESS}.
     */
    public ResultCode buildSettings(boolean addClientSupport,
            boolean addHandlerSupport) {
        // An existing message is reused, so repeated calls add to the same message rather than
        // starting over.
        if (currentMessage == null) {
            currentMessage = new AccountServiceMessage();
        }

        Object[] value = new Object[1];
        short[] flags = new short[1];
        Object[] limitFlags = new Object[1];
        Object[] limit = new Object[1];

        // Put the states of the services into the message.
        currentMessage.putState((short) 256, getServiceState((short) 256));
        currentMessage.putState((short) 258, getServiceState((short) 258));
        currentMessage.putState((short) 257, getServiceState((short) 257));
        currentMessage.putState((short) 261, getServiceState((short) 261));
        currentMessage.putState((short) 283, getServiceState((short) 283));
        currentMessage.putState((short) 282, getServiceState((short) 282));
        currentMessage.putState((short) 284, getServiceState((short) 284));

        // added the services to the message - thus they can now be enumerated
        // for the items which should be published
        //
        int[] serviceIdArray = items.keys();
        for (int i = 0; i < serviceIdArray.length; i++) {

            // A state cached as null here would fail on getResults, so only services with a loaded
            // or default state should be cached.
            SettingsHandler2 state = (SettingsHandler2) items.get2(serviceIdArray[i]);

            Object[] results = state.getResults();

            for (int ii = 0; ii < results.length; ii++) {
                // The holders are reset for each setting, so a failed read never carries over the
                // previous setting's value.
                value[0] = null;
                limitFlags[0] = null;
                limit[0] = null;
                flags[0] = 0;

                ResultCode code = state.getFlagged((Setting) results[ii], value, flags);
                if (ResultCode.isSuccess(code)) {
                    currentMessage.putValue((Setting) results[ii], value[0], flags[0]);
                }
                code = state.get((Setting) results[ii], limit, limitFlags);
                if (ResultCode.isSuccess(code)) {
                    currentMessage.putLimit((Setting) results[ii], limit[0], limitFlags[0]);
                }
            }
        }
        // apply some predefined values to the message being built
        //
        if (addClientSupport) {
            // These fixed values are put last, so they override anything the states wrote for the
            // same setting.
            currentMessage.putValue(new Setting((short) 0, 0, 16),
                    Boolean.valueOf(true), (short) 0);
        }
        if (addHandlerSupport) {
            currentMessage.putValue(new Setting((short) 258, 0, 4),
                    Boolean.valueOf(true), (short) 0);
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Sends the settings request, after the given delay if it is positive.
     * 
     * @param delay
     *            Delay in milliseconds before sending.
     * @return {@link ResultCode#PENDING} when delayed, else the result of
     *         sending.
     */
    @Override
    protected ResultCode sendQueued(int delay) {
        ResultCode result;
        // A positive delay sends from a new thread and returns at once; zero or negative sends on
        // the caller's thread.
        if (delay > 0) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "SDSettingsMediator", "Resuming settings package sending in " + delay + "ms");
            }
            CommonUtils.startThread(new ResumeRunnable(this, delay), "SDSetM");
            result = ResultCode.PENDING;
        }
        else {
            // There is no need to bother with throttling so just submit the
            // settings as usual.
            result = sendSettingsRequest();
        }
        return result;
    }

    public SettingValue matchRequest(Setting setting) {
        Object[] value = new Object[1];
        short[] flags = new short[1];
        if (items != null) {
            // Returns the first non-null cached state whose type matches; states listed later are
            // not consulted.
            for (int i = 0; i < items.size(); i++) {

                SettingsStorageHandler state = (SettingsStorageHandler) items.valueAt(i);
                // perform the match
                if (state != null) {
                    if (!state.matchesType(setting)) {
                        continue;
                    }
                    // The result of getFlagged is ignored, so a failed read still returns a value
                    // built from whatever is in the holders, null and 0 at first.
                    state.getFlagged(setting, value, flags);
                    return new SettingValue(setting.getContent(), setting.getContext(), setting.getProperty(),
                            value[0], flags[0]);
                }
            }
        }
        return null;
    }

    @Override
    public void onNack(TransportAddress peerAddr, Object cookie, byte nackCode) {
        super.onNack(peerAddr, cookie, nackCode);
        // For this nack code, every service state carried in the failed message is removed from
        // the account map and synced again.
        if (nackCode == 19) {
            AccountServiceMessage payload = (AccountServiceMessage) cookie;
            int count = payload.getStateCount();
            if (count > 0) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "SDSettingsMediator",
                            "Connection was lost during service activation. Removing the active request " + nackCode);
                }
                for (int i = 0; i < count; i++) {
                    account.getServiceStateMap().remove(
                            Short.valueOf(payload.getState((short) i).getKey()));
                    // The states are synced once for each removed service, not once at the end.
                    account.syncServiceStates();
                }
            }
        }
    }

    @Override
    public void onTimeout(TransportAddress peerAddr, Object cookie) {
        super.onTimeout(peerAddr, cookie);
    }

}
