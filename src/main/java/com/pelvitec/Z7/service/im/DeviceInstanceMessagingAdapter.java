/*
 * Serves the IM API stub's calls by sending each one, keyed by account id, to that account's
 * ClientInstantMessagingService. The service is reached either through
 * serviceRegistry.getImServiceFor or by walking the account store, the account's data cache and
 * store tag 283. Each call first logs itself through IpcUtils. It then either queues a typed task
 * with addTask or calls the service directly, and roster actions first build or adjust a
 * RosterEntry before it is queued. Chat closing and avatar storage work on content providers
 * through the Context instead, and avatar storage then posts a roster-updated callback.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.common.im.InstantMessagingApiStub;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.IpcResponse;
import com.pelvitec.Z7.logging.IpcUtils;
import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.AvatarContract;
import com.pelvitec.Z7.provider.ChatContract;
import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.Z7.provider.MessageContract;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.presence.Settings;
import com.pelvitec.presence.StatusText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

public class DeviceInstanceMessagingAdapter extends InstantMessagingApiStub  {

    /**
     * Log tag for every IpcUtils and Z7Logger call in this class.
     */
    private static final String TAG = "Z7DeviceInstanceMessagingAdapter";

    private final Context context;
    /**
     * Supplies the per-account IM services, the account store used by the presence, UI-state and
     * active-chat calls, and the password decryption used by joinChat.
     */
    private final ClientCore serviceRegistry;

    public DeviceInstanceMessagingAdapter(ClientCore serviceRegistry, Context context) {
        this.serviceRegistry = serviceRegistry;
        this.context = context;
    }

    /**
     * Wraps operationMode in a Settings object and queues it as a change-operation-mode task. When
     * no IM service exists yet for the account, the request is only logged at SEVERE and dropped;
     * it is not retried.
     */
    @Override
    public void setPresenceType(int accountId, int operationMode) throws RemoteException {
        IpcUtils.logIpc(TAG, "setIMOperationMode accountId=" + accountId + " mode=" + StatusText.describe(operationMode));
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        if (uiService == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "service not yet up. " + accountId);
            }
        } else {
            Settings settings = new Settings();
            settings.setMode(operationMode);
            uiService.addTask(ImTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, settings);
        }
    }


    /**
     * Builds a Z7ImPresence by passing state and statusText into both the first and the second
     * pair of constructor arguments, with detailed last. It queues that presence as an
     * update-presence task and returns the int that addTask gives back.
     */
    @Override
    public int sendMessage(int accountId, int state, String statusText, boolean detailed) throws RemoteException {
        IpcUtils.logIpc(TAG, "sendIMPresenceUpdateAfterLogin for account " + accountId + " status:" + statusText + " presence:" + state + " isLogin:" + detailed);
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        Z7ImPresence presence = new Z7ImPresence(state, statusText, state, statusText, detailed);
        return uiService.addTask(ImTaskType.Z7_TASK_IM_UPDATE_PRESENCE, presence);
    }

    /**
     * Queues a send-message task whose payload is an ImSettings holding only folderPath and
     * folderToken. accountId only picks the service and is not put in the payload.
     */
    @Override
    public void updateContact(int accountId, String folderToken, String folderPath) throws RemoteException {
        IpcUtils.logIpc(TAG, "sendInstantMessage for account " + accountId);
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        ImSettings settings = new ImSettings();
        settings.setFolderPath(folderPath);
        settings.setFolderToken(folderToken);
        uiService.addTask(ImTaskType.Z7_TASK_IM_SEND_MESSAGE, settings);
    }

    /**
     * Hands the to address straight to the service's setContactOffline; no task is queued here.
     */
    @Override
    public void setStatusMessage(int accountId, String to) throws RemoteException {
        IpcUtils.logIpc(TAG, "resetIMUnreadMessageCount for user " + to);
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        uiService.setContactOffline(to);
    }

    /**
     * Returns the service's current operation mode from getOperationMode; nothing is counted here.
     */
    @Override
    public int getUnreadCount(int accountId) throws RemoteException {
        IpcUtils.logIpc(TAG, "getIMOperationMode for account " + accountId);
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        final int mode = uiService.getOperationMode();
        return mode;
    }

    /**
     * Converts the gateway status object to its IM constant with getImConstantsValue, so only an
     * int crosses the IPC boundary.
     */
    @Override
    public int getState(int accountId) throws RemoteException {
        IpcUtils.logIpc(TAG, "getGatewayStatus for account " + accountId);
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        return uiService.getGatewayStatus().getImConstantsValue();
    }

    /**
     * Walks the chain account store, Account2, data cache, store 283 instead of using
     * getImServiceFor, and returns null at the first missing link. A missing store logs a warning;
     * a missing account or service logs at SEVERE. Unlike most methods here, it declares no
     * RemoteException.
     */
    @Override
    public Z7ImPresence getPresence(int accountId) {
        IpcUtils.logIpc(TAG, "getUserPresence for account " + accountId);
        Z7ImPresence presence = null;

        if (serviceRegistry.getAccountStore() == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "SystemDataCache is not initialized, please wait.");
            }
            return null;
        }
        Account2 account = serviceRegistry.getAccountStore().getAccount(accountId);
        if (account == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Account not yet initialized.");
            }
            return null;
        }

        // The data cache may be null for an account not yet set up; the ternary folds that case
        // into the same null-service branch below.
        AccountDataCache adc = account.getDataStore();
        // 283 is the store tag of the IM service
        ClientInstantMessagingService uiService = adc == null ? null : (ClientInstantMessagingService) adc.getStore((short) 283);
        if (uiService == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Service not yet initialized.");
            }
            return null;
        }

        // The service's presence may itself be null; it is returned as is, and only a non-null
        // presence is logged.
        presence = uiService.getPresence();
        if (presence != null) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, " return " + presence.getStatus());
            }
        }
        return presence;
    }

    /**
     * Returns the service's isContactOnline result for address.
     */
    @Override
    public boolean isBlocked(int accountId, String address) throws RemoteException {
        IpcUtils.logIpc(TAG, "getSaveThreadFlag" + " accountId:" + accountId + " userId:" + address);
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        return uiService.isContactOnline(address);
    }

    /**
     * Forwards the mute flag for address to setContactFlag; nothing is queued.
     */
    @Override
    public void setMuted(int accountId, String address, boolean mute) throws RemoteException {
        IpcUtils.logIpc(TAG, "setSaveThreadFlag"
                        + " accountId:" + accountId
                        + " userId:" + address
                        + " flag:" + mute);
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        uiService.setContactFlag(address, mute);
    }

    /**
     * Applies one roster action to the entry for name, then queues a modify-roster-entry task with
     * that entry, even for actions that change nothing. actionName must match a RosterAction
     * constant exactly; otherwise valueOf throws before anything is logged or changed.
     */
    @Override
    public void addContact(int accountId, String name, String actionName)
            throws RemoteException {
        RosterAction action = RosterAction.valueOf(actionName);
        IpcUtils.logIpc(TAG, "modifyRosterEntry " + action + ", " + name);
        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);
        // With false, getContactOrCreate may return null; in that case a bare entry carrying only
        // the name is built and sent.
        RosterEntry entry = uiService.getContactOrCreate(name, false);
        if (entry == null) {
            entry = new RosterEntry();
            entry.setName(name);
        }
        // For example, approve sets rank 1 and then score 3 unless the score is already 1.
        // Approve, decline and remove also refresh the presence notification for name.
        switch (action) {
            case IM_ROSTER_APPROVE_SUBSCRIPTION:
                entry.setRank(1);
                if (entry.getScore() != 1) {
                    entry.setScore(3);
                }
                uiService.updatePresenceNotification(accountId, name);
                break;
            case IM_ROSTER_DECLINE_SUBSCRIPTION:
                entry.setRank(0);
                uiService.updatePresenceNotification(accountId, name);
                break;
            case IM_ROSTER_REQUEST_SUBSCRIPTION:
                entry.clearPresenceCode();
                entry.setScore(3);
                break;
            // Blocking saves the current rank into flags before overwriting it with 2, so the
            // unblock case can restore it from flags.
            case IM_ROSTER_BLOCK:
                entry.setFlags(entry.getRank());
                entry.setRank(2);
                break;
            // With no score yet, score becomes 1 if getRank2 is 1 and 0 otherwise; an existing
            // score of 3 becomes 1, and any other existing score is kept. Rank then comes back
            // from the flags saved by block, and sequence is set to 1.
            case IM_ROSTER_UNBLOCK:
                if (!entry.hasScore()) {
                    if (entry.getRank2() == 1) {
                        entry.setScore(1);
                    } else {
                        entry.setScore(0);
                    }
                } else if (entry.getScore() == 3) {
                    entry.setScore(1);
                }
                entry.setRank(entry.getFlags());
                entry.setSequence(1);
                break;
            case IM_ROSTER_REMOVE_CONTACT:
                entry.clearPresenceCode();
                entry.setRemoved(true);
                uiService.updatePresenceNotification(accountId, name);
                break;
            // Any other action leaves the entry unchanged, but it is still queued below.
            default:
        }
        uiService.addTask(ImTaskType.Z7_TASK_IM_MODIFY_ROSTER_ENTRY, entry);
    }

    /**
     * Looks up the account and username for contact row chatId and deletes that user's messages
     * for that account. It then deletes the chat row with the same id. The chat row is deleted
     * even when the lookup finds no row and no messages are removed.
     */
    @Override
    public void closeChat(int chatId) {
        IpcUtils.logIpc(TAG, "endChat userId:" + chatId);
        // The projection order fixes the indexes used below: column 0 is account and column 1 is
        // username.
        Cursor cursor = context.getContentResolver().query(ContactContract.chattingContactsUri, new String[] { "account", "username" }, "contacts._id=" + chatId, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "deleting messages of user " + chatId + " " + cursor.getString(1) + " account " + cursor.getInt(0));
                }

                int deleted = context.getContentResolver().delete(MessageContract.buildMessageUri(cursor.getInt(0), cursor.getString(1)), null, null);

                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, TAG, "endChat removed messages:" + deleted);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when the message delete throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        context.getContentResolver().delete(ContentUris.withAppendedId(ChatContract.chatsUri, chatId), null, null);
    }

    /**
     * Fills LoginPreferences with the save-password flag, the auto-login flag and a password
     * chosen in one of three ways, then calls login. Only ISPs starting with msn or hotmail ask
     * login to reset the connection.
     */
    @Override
    public void joinChat(int accountId, boolean autoLogin, boolean savePass, String defaultPass, boolean getPassFromDB) throws RemoteException {
        IpcUtils.logIpc(TAG, "setLoginInfo accountId:" + accountId + " autoLogin:" + autoLogin + " savePwd:" + savePass);

        ClientInstantMessagingService uiService = serviceRegistry.getImServiceFor(accountId);

        // set login preferences
        LoginPreferences prefs = new LoginPreferences();
        prefs.setSavePassword(savePass);
        prefs.setAutoLogin(autoLogin);

        String passwordVal = null;
        boolean isResetConnection = false;

        // With getPassFromDB, the stored password of the account row with scope 5 is read and
        // decrypted, and defaultPass is ignored. If there is no cursor or no row, password stays
        // the empty string and is still passed to decryptField.
        if (getPassFromDB) {
            // This query goes through the application instance's resolver, not the context field.
            Cursor c = Z7App.getInstance().getContentResolver().query(AccountContract.accountsUri,
                    new String[]{"password"},
                    "account_id=" + accountId + " AND scope=5", null, null);
            String password = "";
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        password = c.getString(0);
                    } else {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, TAG, "Failed to get the account data");
                        }
                    }
                } finally {
                    c.close();
                }
            }
            passwordVal = serviceRegistry.decryptField(password);

        } else if (uiService.getStore().isp.startsWith("msn")
                || uiService.getStore().isp.startsWith("hotmail")) {
            // For msn and hotmail ISPs, defaultPass is used and isResetConnection is set to true
            // for the login call below.
            passwordVal = defaultPass;
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "set isResetConnection to true to make server disconnect the old connection");
            }
            isResetConnection = true;
        } else {
            // Every other ISP uses defaultPass with no reset.
            passwordVal = defaultPass;
        }

        prefs.setPassword(passwordVal);
        uiService.login(prefs, isResetConnection);
    }

    /**
     * Inserts data as the avatar for userId under account serviceId, then posts a roster-updated
     * callback whose list holds only userId. The insert's result uri is only logged, and the
     * callback is posted whatever it is.
     */
    @Override
    public void sendFile(int serviceId, String userId, byte[] data) {
        IpcUtils.logIpc(TAG, "setAvatar serviceId=" + serviceId + " userId=" + userId);

        ContentValues values = new ContentValues();
        values.put("account_id", Integer.valueOf(serviceId));
        values.put("contact", userId);
        values.put("data", data);

        Uri uri = context.getContentResolver().insert(AvatarContract.avatarsUri, values);

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "Avatar inserted. " + serviceId + "," + userId + " " + uri);
        }

        ArrayList<String> rosterItems = new ArrayList<String>();
        rosterItems.add(userId);

        IpcResponse response = new IpcResponse(serviceId, rosterItems);
        CallbackDispatcher.postCallback(CallbackType.IM_CALLBACK_ROSTER_UPDATED, response);
    }

    /**
     * Pushes the active flag to the IM service of each IM account in the store. Accounts with no
     * data cache or no store 283 are logged and skipped, so the remaining accounts still get the
     * flag. If the account store is absent, it only logs a warning.
     */
    @Override
    public void setBusy(boolean active) {
        IpcUtils.logIpc(TAG, "setUIStateActive " + active);

        if (serviceRegistry.getAccountStore() == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "SystemDataCache is not initialized, please wait.");
            }
            return;
        }
        // Non-IM accounts are passed over without a log line.
        for (Account2 account : (Collection<Account2>) serviceRegistry.getAccountStore().getAccounts()) {
            if (account.isImAccount()) {
                AccountDataCache adc = account.getDataStore();
                if (adc == null) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "Account not yet initialized. " + account);
                    }
                    continue;
                }
                ClientInstantMessagingService uiService = (ClientInstantMessagingService) adc.getStore((short) 283);
                if (uiService == null) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG, "IM service for account not yet initialized. " + account);
                    }
                    continue;
                }
                uiService.setUiActive(active);
            }
        }
    }

    /**
     * Marks the chat with userId as active or inactive in the account's IM service. A missing
     * account store or account logs a warning and returns, while a missing data cache or service
     * returns with no log.
     */
    @Override
    public void setNotify(int accountId, String userId, boolean active) {
        IpcUtils.logIpc(TAG, "setActiveChat accountId=" + accountId + " contactAddress=" + userId + " active=" + active);
        if (serviceRegistry.getAccountStore() == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "SystemDataCache is not initialized, please wait.");
            }
            return;
        } else {
            Account2 account = serviceRegistry.getAccountStore().getAccount(accountId);
            if (account == null) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, TAG, "Account not yet initialized, or is removed.");
                }
                return;
            }

            AccountDataCache adc = account.getDataStore();
            if (adc != null) {
                ClientInstantMessagingService uiService = (ClientInstantMessagingService) adc.getStore((short) 283);
                if (uiService != null) {
                    uiService.setActiveChat(userId, active);
                }
            }
        }
    }
}
