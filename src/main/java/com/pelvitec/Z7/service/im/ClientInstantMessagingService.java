/*
 * Runs instant messaging for one account. It tracks three pieces of state: the operation mode (0
 * offline, 2 after activity, 1 after inactivity or shutdown), the gateway status and the user's
 * own presence. Changes to these become tasks that runTask handles one by one. Contacts, presence
 * rows, chats and messages are read from content providers with direct queries. Most writes are
 * batched in a PendingImOperations and committed by apply. Requests go out through sendRequest as
 * MatrixReader-encoded payloads, with eventListener receiving the replies. Per-account settings
 * live in Prefs, and the type of each setting is chosen by a fragment of its key name.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.util.ValueHolder;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.ClientSetting;
import com.pelvitec.Z7.logging.IpcResponse;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.ValueSource;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.ChatContract;
import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.Z7.provider.ContactListContract;
import com.pelvitec.Z7.provider.IspProvider;
import com.pelvitec.Z7.provider.MessageContract;
import com.pelvitec.Z7.provider.PresenceContract;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.persistence.StoreTask;
import com.pelvitec.Z7.service.scheduler.TaskState;
import com.pelvitec.Z7.service.scheduler.TaskType2;
import com.pelvitec.Z7.service.scheduler.Z7ClientTask;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.ArrayMap;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.presence.Account2;
import com.pelvitec.presence.Chat;
import com.pelvitec.presence.Event;
import com.pelvitec.presence.Options;
import com.pelvitec.presence.Retries;
import com.pelvitec.presence.Settings;
import com.pelvitec.presence.StatusText;
import com.pelvitec.provisioning.ResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * StoreTask.runTask still handles any task that this class does not mark as handled. isAsyncTask
 * tells the base class that every ImTaskType is asynchronous.
 */
public class ClientInstantMessagingService extends StoreTask {

    private static final String LOG_TAG = "Z7ClientInstantMessagingService";

    /**
     * Extra key for the account name in the IM_RECEIVED broadcast built in runTask.
     */
    private static final String ACCOUNT_NAME = "account_name";

    /**
     * Delay for the inactivity timer: 5 * 60 * 1000 = 300000 ms. When that task arrives, runTask
     * moves mode 2 down to mode 1.
     */
    private static final long INACTIVITY_DEFAULT_MSEC = 5 * 60 * 1000;

    /**
     * Wait for a response to a mode change: 45 * 1000 = 45000 ms, after which the
     * OPERATION_MODE_CHANGE_TIMER task runs.
     */
    private static final long OPERATION_MODE_CHANGE_DEFAULT_MSEC = 45 * 1000;

    /**
     * Number of resends allowed after a mode-change timeout. operationRetryCount starts at 0, so
     * expiries 1 to 3 resend and the fourth marks the gateway unreachable.
     */
    private static final int OPERATION_MODE_CHANGE_RETRY_TIMES = 3;

    /**
     * Taken from the dispatcher in the constructor. Used for every content resolver call and for
     * string resources.
     */
    Context context;

    /**
     * Changed only through setUiActive. While it is true, setInactivityTimer(!uiActive) leaves the
     * inactivity timer cancelled.
     */
    private boolean uiActive;

    private InactivityCallback inactivityTimer;

    private InactivityCallback operationModeTimer;

    private AvatarManager contactImageStore;

    /**
     * The accountStatus seen on the previous onClientNotification call. It lets that method detect
     * a change from status 4 to status 3.
     */
    private int lastAccountStatus;

    /**
     * Counts resends made by the mode-change timeout case. Every cancelOperationModeTimer call
     * resets it to 0.
     */
    private int operationRetryCount = 0;

    /**
     * Holds the preferences last passed to login. Other methods build their own copies through
     * loadAccountSettings.
     */
    LoginPreferences settings;

    /*
     * the special chat buddy name for which we will not update the notification
     * and do not update the unread column in DB
     */
    public String activeChatBuddy = null;

    /**
     * Starts at -1, so the first setOperationModeWithReason call with any real mode counts as a
     * change and is applied.
     */
    private int operationMode;

    /**
     * Starts as OFFLINE. It is normally changed through setGatewayStatus or processGatewayStatus
     * so that a notification task is queued; onClientNotification and the timeout case also assign
     * it directly.
     */
    private GatewayStatus gatewayStatus;

    private ImCallbackHandler callbackReceiver;

    private ImStatusBarNotifier presenceNotifier;

    /**
     * Usernames whose presence has already been written to the system contacts by
     * syncSinglePresence. syncPresenceToContacts uses it to skip names when onlyNotExist is set.
     */
    private List syncedBuddies = new ArrayList();

    /**
     * The presence last promoted by sendPendingPresence, or the one restored from settings in the
     * constructor.
     */
    private Z7ImPresence presence;

    /**
     * A presence staged by updatePresence or the NOTIFY_OPERATION_MODE case. sendPendingPresence
     * moves it into presence and sets this back to null.
     */
    private Z7ImPresence pendingPresence;

    /**
     * readContact reads these columns by position, so changing their order or inserting one shifts
     * every index it uses.
     */
    String[] contactColumns = { "_id", "username", "nickname", "contactList",
            "client_type", "mode", "status", "resource_map", "unread",
            "contact", "prefromSubscriptionStatus", "fromSubscriptionStatus",
            "toSubscriptionStatus" };

    public ResponseListener eventListener = new InstantMessagingSendCallbacks(this);

    long timestamp = 0L;

    /**
     * Id of the last queued gateway notification task, or -1 before the first one.
     * scheduleGatewayNotification cancels it before queueing a new one.
     */
    int gatewayStatusTaskId = -1;

    public ClientInstantMessagingService(ClientCore dispatcher, com.pelvitec.Z7.service.persistence.Account2 store,
            short endpointId, InactivityHandler maintenance) {
        super(dispatcher, store, endpointId);
        // Both timers get their default delays wrapped in a ValueHolder. runTask handles their
        // expiry through the matching IM timer task types.
        inactivityTimer = maintenance.createCallback("ImUserInactive",
                new ValueHolder(INACTIVITY_DEFAULT_MSEC),
                new InactivityTimerTask(this));
        operationModeTimer = maintenance.createCallback("ImOperationMode",
                new ValueHolder(OPERATION_MODE_CHANGE_DEFAULT_MSEC),
                new OperationModeChangeTimerTask(this));
        operationMode = -1;
        gatewayStatus = GatewayStatus.Z7_GATEWAY_OFFLINE;
        context = dispatcher.getContext();
        contactImageStore = new AvatarManager(context, dispatcher.getTaskQueue()
                .getHandler().getLooper(), this.store, this);
        callbackReceiver = new ImCallbackHandler(this);
        // The same callbackReceiver is passed to CallbackDispatcher.postProvisioningFailure in
        // onFinished.
        CallbackDispatcher.postProvisioningEvent(callbackReceiver);
        presenceNotifier = new ImStatusBarNotifier(context, dispatcher);
        // Runs before any setting is read, so the three notification switches already have values.
        initNotificationSettings(this.store.accountId);
        
        // getSetting returns -1 for an integer key that was never saved, so an unsaved presence
        // falls back to 7.
        Integer presenceCode = (Integer) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER);
        if (presenceCode == null || presenceCode == -1) {
            // offline
            presenceCode = 7;
        }
        String statusMsg = (String) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_STATUS_STRING); // could be null or ""
        
        Integer inactivePresenceCode = (Integer) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_INACTIVE_PRESENCE_INTEGER);
        // When the inactive presence code was never saved (-1), presenceCode becomes 2, even if a
        // presence code had been loaded just above.
        if (inactivePresenceCode == -1) {
            presenceCode = 2;
        }
        String inactiveStatusMsg = (String) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_INACTIVE_STATUS_STRING);
        // Arguments are presence, status text, inactive presence and inactive status text.
        // sendPendingPresence saves priority and resource back under the two inactive settings.
        presence = new Z7ImPresence(presenceCode, statusMsg, inactivePresenceCode, inactiveStatusMsg);        
    }

    @Override
    protected synchronized void markFinished() {
        super.markFinished();
        // Picks the starting mode from saved preferences. Without a saved password it returns
        // early, leaving operationMode at -1 and nothing applied. Otherwise auto login, or a mode
        // never saved, starts online with presence 1; any other case starts offline with presence
        // 7.
        LoginPreferences settings = loadAccountSettings();
        if (!settings.hasSavePassword()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, LOG_TAG, store.accountName
                        + ": password not saved. Quit.");
            }
            return;
        }
        // getSetting returns -1 for an unsaved integer, so on a first run opModeSet is false and
        // the online branch is taken even when auto login is off.
        boolean opModeSet = ((Integer) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER)).intValue() != -1;
        if (settings.getAutoLogin() || !opModeSet) {
            // mode 2 with presence 1: online
            setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER,
                    Integer.valueOf(2));
            setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER,
                    Integer.valueOf(1));
            presence.setStatus(1);
            updateAccountPresence(presence);
            // The initial push of contact presence to the system contacts is queued only on the
            // online path.
            addTask(ImTaskType.Z7_TASK_IM_SYNC_INITIAL_PRESENCE_TO_CONTACTS, null);
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, LOG_TAG, store.accountName
                        + ": auto login true. Starting mode online.");
            }
        } else {
            // mode 0 with presence 7: offline
            setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER,
                    Integer.valueOf(0));
            setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER,
                    Integer.valueOf(7));
            presence.setStatus(7);
            updateAccountPresence(presence);
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, LOG_TAG, store.accountName
                        + ": auto login false. Starting mode offline.");
            }
        }
        // Runs on both paths, turning the mode just saved into the live operationMode.
        applyOperationMode();
    }

    public void applyOperationMode() {
        // Reduces the saved mode to 0 or 1. Any other value, including the 2 saved by
        // markFinished, becomes 1. Example: saved 2 leads to setOperationMode(1), which does not
        // raise the mode to 2 by itself.
        Integer operationMode = (Integer) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER);
        if (operationMode == null
                || operationMode != 0) {
            operationMode = 1;
        }
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, LOG_TAG, "start() operationMode: "
                    + operationMode);
        }
        setOperationMode(operationMode);
    }

    /**
     * Nothing happens unless the new status differs from the current one. The resulting status is
     * announced, then acted on: ONLINE arms the mode-change timer, which only does so in mode 2.
     * OVER_TAKEN, OFFLINE and ERROR force mode 0 with a matching reason. Any other status with
     * account status 3 and endpoint status 1 schedules a mode resend.
     */
    void processGatewayStatus(GatewayStatus newStatus) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, LOG_TAG, "processGatewayStatus "
                    + newStatus + " was:" + gatewayStatus);
        }
        // Only a warning; an update that arrives in mode 0 is still processed below.
        if ((operationMode == 0)
                && (Z7Logger.isLoggable(Level.WARNING))) {
            Z7Logger.log(Level.WARNING, LOG_TAG,
                    "gateway update while mode is offline " + newStatus);
        }
        if (gatewayStatus != newStatus) {
            // In mode 1, a gateway ONLINE report is recorded as UNKNOWN, matching what
            // applyOperationModeChange sets for mode 1.
            if ((newStatus == GatewayStatus.Z7_GATEWAY_ONLINE)
                    && (operationMode == 1)) {
                gatewayStatus = GatewayStatus.Z7_GATEWAY_UNKNOWN;
            } else {
                gatewayStatus = newStatus;
            }
            scheduleGatewayNotification(gatewayStatus);
            if (gatewayStatus == GatewayStatus.Z7_GATEWAY_ONLINE) {
                startOperationModeTimer();
            } else if (gatewayStatus == GatewayStatus.Z7_GATEWAY_OVER_TAKEN) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, LOG_TAG,
                            "Gateway overtaken, setting operation mode to offline for account "
                                    + store);
                }
                setOperationModeWithReason(0,
                        ImReasonCode.Z7_REASON_GATEWAY_OVERTAKEN);
            } else if (gatewayStatus == GatewayStatus.Z7_GATEWAY_OFFLINE) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, LOG_TAG,
                            "Gateway offline, setting operation mode to offline for account "
                                    + store);
                }
                // Account status 4 is the case the code reports as an invalid password; any other
                // account status is reported as the gateway being offline.
                setOperationModeWithReason(0,
                        getStore().accountStatus == 4 ? ImReasonCode.Z7_REASON_INVALID_PASSWORD
                                : ImReasonCode.Z7_REASON_GATEWAY_OFFLINE);
            } else if (gatewayStatus == GatewayStatus.Z7_GATEWAY_ERROR) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, LOG_TAG,
                            "Gateway error, setting operation mode to offline for account "
                                    + store);
                }
                setOperationModeWithReason(0,
                        ImReasonCode.Z7_REASON_GATEWAY_ERROR);
            } else {
                // Reached for UNKNOWN, UNREACHABLE and any other status not handled above.
                if ((store.accountStatus == 3)
                        && (store.endpointStatus == 1)) {
                    Settings settings = new Settings();
                    settings.setMode(operationMode);
                    // The timeout is 1000 * 60 * 1 = 60000 ms, one minute, and the task carries
                    // the current mode.
                    addTaskWithTimeout(
                            ImTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE,
                            settings, 1000 * 60 * 1);
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, LOG_TAG,
                                "processGatewayStatus. Schedule retry in a minute. the account "
                                        + store
                                        + " is fine but the gateway is not.");
                    }
                } else if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, LOG_TAG, "GatewayStatus "
                            + gatewayStatus + " requires no action.");
                }
            }
        }
    }

    void attemptGatewayRecovery() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, LOG_TAG,
                    "Attempting gateway recovery for account " + store);
        }

        // Cancelling also resets operationRetryCount to 0, so the recovery resend gets a fresh set
        // of retries.
        cancelOperationModeTimer();

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, LOG_TAG, "attemptGatewayRecovery. OpMode "
                    + operationMode);
        }

        // In mode 1 the gateway target is UNKNOWN; in any other mode except 0 (for example 2) it
        // is ONLINE. In mode 0 the status is left alone, but mode 0 is still resent below.
        if (operationMode != 0) {
            GatewayStatus targetStatus = operationMode == 1 ? GatewayStatus.Z7_GATEWAY_UNKNOWN
                    : GatewayStatus.Z7_GATEWAY_ONLINE;
            if (gatewayStatus != targetStatus) {
                setGatewayStatus(targetStatus);
            }
        }

        Settings settings = new Settings();
        settings.setMode(operationMode);
        addTask(ImTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, settings);
    }

    public RosterEntry getContact(String name) {
        // Creates an unsaved entry when none is stored, so the result is non-null for any non-null
        // name.
        return getContactOrCreate(name, true);
    }

    /**
     * Takes the first row matching the username within this account. When no row is found and
     * create is true, it returns a new in-memory entry with rank 0, score 0 and the name
     * lowercased. Nothing is written to the database here. A null username returns null without a
     * query.
     */
    public RosterEntry getContactOrCreate(String username, boolean create) {

        if (username == null) {
            return null;
        }

        RosterEntry entry = null;
        Cursor cursor = null;
        // The username is bound as an argument. The account id is concatenated into the text as a
        // number.
        String selection = "username=? AND account=" + store.accountId;
        try {
            cursor = context.getContentResolver().query(
                    ContactContract.contactsWithPresenceUri, contactColumns,
                    selection, new String[] { username }, null);
            if (cursor != null && cursor.moveToFirst()) {
                entry = readContact(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if ((entry == null) && (create)) {
            entry = new RosterEntry();
            entry.setRank(0);
            entry.setScore(0);
            entry.setName(username.toLowerCase());
        }
        return entry;
    }

    public HashMap getContacts() {
        // Entries are keyed by name, so two rows with the same username leave only the later one.
        // A null or empty cursor gives an empty map.
        HashMap contacts = new HashMap();

        Uri uri = ContentUris.withAppendedId(
                ContactContract.accountContactsUri, store.accountId);

        Cursor c = context.getContentResolver().query(uri, contactColumns,
                null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    RosterEntry entry = readContact(c);
                    contacts.put(entry.getName(), entry);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contacts;
    }

    protected RosterEntry readContact(Cursor contact) {
        // Fields are copied by index into contactColumns. Column 5 (mode) goes to setAge, 6
        // (status) to setPhone, 7 (resource_map) to the resource presence map and 8 (unread) to
        // setAutoLoginTimeout. Status, unread and the map are set only when present and non-empty
        // or non-zero.
        RosterEntry entry = new RosterEntry();
        entry.setRowId(contact.getInt(0));
        entry.setName(contact.getString(1));
        entry.setNickname(contact.getString(2));
        int groupId = contact.getInt(3);

        // A contactList of 0 leaves the entry without tags. Any other id is resolved by
        // getProtocolName, which queries every list of the account.
        if (groupId != 0) {
            List groups = new ArrayList();
            String protocolName = getProtocolName(groupId);
            if (protocolName != null) {
                groups.add(protocolName);
                entry.setTags(groups);
            } else if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger
                        .log(Level.WARNING, LOG_TAG,
                                "getContactListAsString(group) method have returned a null value!");
            }
        }
        contact.getInt(4);

        entry.setAge(contact.getInt(5));
        String statusText = contact.getString(6);
        if (!TextUtils.isEmpty(statusText)) {
            entry.setPhone(statusText);
        }
        byte[] map = contact.getBlob(7);
        if (map != null) {
            try {
                // When the blob cannot be decoded, the error is logged and the entry is left
                // without a resource map.
                ArrayMap m = (ArrayMap) MatrixReader.decode(map);
                entry.setResourcePresenceMap(m);
            } catch (IOException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, LOG_TAG,
                            "canot decode map.", e);
                }
            }
        }
        int unread = contact.getInt(8);
        if (unread != 0) {
            entry.setAutoLoginTimeout(unread);
        }
        String contactId = contact.getString(9);
        // Dirty means the contact column is non-empty. updatePresenceRow uses it to update an
        // existing presence row instead of inserting one.
        if ((contactId != null) && (contactId.length() > 0)) {
            entry.setDirty(true);
        } else {
            entry.setDirty(false);
        }

        // Round trip with the writers: prefromSubscriptionStatus maps to flags,
        // fromSubscriptionStatus to rank and toSubscriptionStatus to score. writeContactRow and
        // updatePresenceRow write these columns back from the same fields.
        entry.setFlags(contact.getInt(10));

        entry.setRank(contact.getInt(11));
        entry.setScore(contact.getInt(12));
        entry.setRank2(contact.getInt(12));

        return entry;
    }

    ResultCode sendRosterEntryRequest(Account2 account, int taskId) {
        // Uses the stored entry to fill the outgoing score. Stored rank 2 with outgoing rank 1
        // copies the stored score. Stored rank 3 with outgoing rank 1 and no stored score sets
        // score 3.
        RosterEntry entry = getContactOrCreate(account.getName(), false);

        if (entry != null) {
            if ((entry.getRank() == 2)
                    && (account.getRank() == 1)) {
                account.setScore(entry.getScore());
            } else if ((entry.getRank() == 3)
                    && (account.getRank() == 1)
                    && !entry.hasScore()) {
                account.setScore(3);
            }
        }

        Options options = new Options();
        // The single account is wrapped in Options with enabled set to false. It goes out as
        // command 15, with the task id as the token the reply is matched by.
        options.setEnabled(false);
        List items = new ArrayList();
        items.add(account);
        options.setItems(items);
        return sendRequest((short) 15, options,
                Integer.valueOf(taskId));
    }

    public void modifyRosterEntry(Account2 account) {
        // The OK state of MODIFY_ROSTER_ENTRY calls this with the data the task sent.
        if ((account == null) || (!account.hasName())
                || (account.getName() == null)) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, LOG_TAG,
                        "modifyRosterEntry not handled with " + account);
            }
            return;
        }

        // An account reporting isActive is removed locally with its presence and chats. Any other
        // account is rewritten as an existing row.
        if (account.isActive()) {
            deleteContact(new RosterEntry(account));
        } else {
            if (getContactOrCreate(account.getName(), false) == null) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, LOG_TAG,
                            "modifyRosterEntry - entry not found " + account);
                }
                // With no stored row, the rank is set to 0 before writing, so the update writes 0
                // to fromSubscriptionStatus.
                account.setRank(0);
            }

            PendingImOperations ops = new PendingImOperations(context);

            writeContactRow(ops, new RosterEntry(account), true, true);
            ops.apply();

            List items = new ArrayList();
            items.add(account.getName());
            addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, items);
        }
    }

    ResultCode sendRequest(short command, Object message, Integer taskId) {
        // A null task id becomes token 0. sendPendingPresence sends this way because it has no
        // task to match.
        int taskToken = taskId != null ? taskId.intValue() : 0;
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, LOG_TAG, String.format(
                    "sendRequest for command %d with message %s for task token %d",
                    Short.valueOf(command), message, taskId));
        }

        try {
            // Encoding happens inside the try, so a message MatrixReader cannot encode falls
            // through to UNAVAILABLE, just like a send failure.
            byte[] buffer = MatrixReader.encode(message);
            // The account id is narrowed to a byte, so only its low 8 bits are sent; for example,
            // id 300 goes out as 44.
            return store.getConnection().getContentService()
                    .sendAsync(
                            (byte) store.accountId,
                            store.getConnection().getAddress(),
                            (short) 283, command, buffer,
                            eventListener, Integer.valueOf(taskToken));
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, LOG_TAG, e.getMessage(), e);
            }
        }
        return ResultCode.UNAVAILABLE;
    }

    public void setContactOffline(String username) {
        // Sets the contact's unread count (stored through setAutoLoginTimeout) to 0, writes the
        // row and cancels its chat notification. Unknown usernames are ignored.
        RosterEntry entry = getContactOrCreate(username, false);
        if (entry != null) {
            entry.setAutoLoginTimeout(0);
            PendingImOperations ops = new PendingImOperations(context);
            writeContactRow(ops, entry, true, false);
            ops.apply();
            List items = new ArrayList();
            items.add(username);
            addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, items);
            presenceNotifier.cancelChatNotification(
                    store.accountId, username);
        }
    }

    public void updatePresenceNotification(int accountId, String username) {
        presenceNotifier.cancelChatNotification(accountId, username);
    }

    public void setOperationMode(int mode) {
        setOperationModeWithReason(mode, ImReasonCode.Z7_REASON_UNSPECIFIED);
    }

    public void setOperationModeWithReason(int mode, ImReasonCode reasonCode) {
        // Only an actual change is applied and announced with its reason. Whatever the change,
        // ending in mode 2 calls onActivityObserved(true), which rearms the inactivity timer. That
        // call takes its case 2 branch and does not call back here, so there is no loop.
        if (operationMode != mode) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(
                        Level.INFO,
                        LOG_TAG,
                        String.format(
                                "Setting operation mode from %s to %s for account %s, reason: %s",
                                StatusText.describe(operationMode),
                                StatusText.describe(mode), store,
                                reasonCode));
            }

            operationMode = mode;
            applyOperationModeChange();
            notifyOperationMode(reasonCode);
        }
        if (operationMode == 2) {
            onActivityObserved(true);
        }

    }

    private void applyOperationModeChange() {
        // Example: going from mode 2 to 0 while the gateway is ONLINE sets it to OFFLINE.
        // needsReconnect is then false because offline is true, and the timer is cancelled but not
        // rearmed, since startOperationModeTimer acts only in mode 2.
        boolean offline = operationMode == 0;

        // While the gateway is OFFLINE, ERROR or OVER_TAKEN, its status is not overwritten here.
        // Mode 2 leaves the status unchanged in all cases.
        if (!isGatewayUnavailable(gatewayStatus)) {
            if (offline) {
                setGatewayStatus(GatewayStatus.Z7_GATEWAY_OFFLINE);
            } else if ((operationMode == 1)
                    && (gatewayStatus != GatewayStatus.Z7_GATEWAY_UNREACHABLE)) {
                setGatewayStatus(GatewayStatus.Z7_GATEWAY_UNKNOWN);
            }
        }

        // Going online while the gateway is OFFLINE or ERROR and the endpoint status is 2 moves
        // the gateway to UNREACHABLE and skips the timer restart.
        boolean needsReconnect = isGatewayOffline(gatewayStatus) && !offline
                && (store.endpointStatus == 2);
        if (needsReconnect) {
            setGatewayStatus(GatewayStatus.Z7_GATEWAY_UNREACHABLE);
        } else {
            cancelOperationModeTimer();
            startOperationModeTimer();
        }

        Settings settings = new Settings();
        settings.setMode(operationMode);

        // Only for MSN or Hotmail accounts going offline without auto login. Per the log text,
        // StateReset makes the server drop the old connection.
        if (operationMode == 0
                && (store.isp.startsWith("msn") || store.isp
                        .startsWith("hotmail"))) {
            Boolean autologin = (Boolean) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN);
            if (autologin == null || !autologin) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(
                            Level.FINE,
                            LOG_TAG,
                            "autoLogin is false, so, set StateReset to true, to ensure server disconnect the old connection to MSP server");
                }
                settings.setStateReset(true);
            }
        }

        addTask(ImTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, settings);

        // The mode is saved only after the send task is queued, so applyOperationMode on the next
        // start reads the latest mode.
        setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER,
                Integer.valueOf(operationMode));

        // Going offline sets every contact that has presence to mode 7 and deletes contacts left
        // at rank 3 (pending subscription requests).
        if (offline) {
            clearUnsavedThreads(true);
            notifyPendingSubscriptions();
        }
    }

    private void startOperationModeTimer() {
        if (operationMode == 2) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, LOG_TAG,
                        "Setting operation mode change timer");
            }
            // Armed only in mode 2. A mode-change timeout is therefore handled only while this
            // account is in mode 2.
            operationModeTimer.resetTimer();
        }
    }

    private void setGatewayStatus(GatewayStatus status) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, LOG_TAG, operationMode
                    + " setGatewayStatus to " + status + " was:" + gatewayStatus);
        }

        // Assigns the status and queues a notification every time, even when the status has not
        // changed.
        gatewayStatus = status;
        scheduleGatewayNotification(gatewayStatus);
    }

    private void notifyOperationMode(ImReasonCode reasonCode) {
        IntArrayMap params = new IntArrayMap();
        // Key 0 holds the mode and key 1 the reason name. The NOTIFY_OPERATION_MODE case reads key
        // 0, with 0 as the default.
        params.put(0, Integer.valueOf(operationMode));
        params.put(1, reasonCode.toString());
        addTask(ImTaskType.Z7_TASK_IM_NOTIFY_OPERATION_MODE, params);
    }

    private boolean isGatewayUnavailable(GatewayStatus status) {
        // OVER_TAKEN counts as unavailable but not as offline. So it blocks the status rewrite in
        // applyOperationModeChange but does not trigger its reconnect path.
        return isGatewayOffline(status)
                || (status == GatewayStatus.Z7_GATEWAY_OVER_TAKEN);
    }

    private boolean isGatewayOffline(GatewayStatus status) {
        return (status == GatewayStatus.Z7_GATEWAY_OFFLINE)
                || (status == GatewayStatus.Z7_GATEWAY_ERROR);
    }

    public LoginPreferences loadAccountSettings() {
        LoginPreferences settings = new LoginPreferences();

        Boolean autoLogin = (Boolean) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN);
        // getSetting already turns a missing boolean into false. The else branch keeps the same
        // result if a null ever comes back.
        if (autoLogin != null) {
            settings.setAutoLogin(autoLogin.booleanValue());
        } else {
            settings.setAutoLogin(false);
        }

        Boolean savePassword = (Boolean) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN);
        if (savePassword != null) {
            settings.setSavePassword(savePassword.booleanValue());
        } else {
            settings.setSavePassword(false);
        }

        String password = (String) getSetting(ClientSetting.Z7_IM_CLIENT_SETTING_PASSWORD_STRING);

        // Left unset when no password is stored, so getPassword's result depends on
        // LoginPreferences' own default.
        if (password != null) {
            settings.setPassword(password);
        }
        return settings;
    }

    public void login(LoginPreferences settings, boolean disableReconnects) {
        this.settings = settings;
        // The password from the given preferences is stored on the account, and the account is
        // saved before the connection starts.
        store.setEncryptedPassword(settings.getPassword());
        dispatcher.getAccountStore().updateAccount(store);

        store.getConnection().start();
    }

    public void onActivityObserved(boolean delayTimer) {
        // Mode 0 ignores activity. Mode 1, and -1 before any mode is set, fall to default: they
        // are raised to 2 and then continue into case 2. Example: mode 1 with delayTimer false
        // still rearms the timer, because setOperationModeWithReason itself calls
        // onActivityObserved(true).
        switch (operationMode) {
        case 0:
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, LOG_TAG,
                        "activityObserved but mode is Z7_IM_MODE_OFFLINE" +
                        " for account " + store);
            }
            break;
        default:
            setOperationModeWithReason(2,
                    ImReasonCode.Z7_REASON_ACTIVITY_DETECTED);
            // fall-through
        case 2:
            if (delayTimer) {
                setInactivityTimer(!uiActive);
            }
            break;
        }
    }

    private void setInactivityTimer(boolean active) {
        // Always cancels first, so an armed timer starts over. When active is false the timer
        // stays cancelled.
        inactivityTimer.cancel();

        if (active) {
            inactivityTimer.resetTimer();
        }

    }

    public boolean isContactOnline(String username) {
        RosterEntry contact = getContactOrCreate(username, false);
        // True only for a stored entry whose savePassword flag is both present and true.
        // clearUnsavedThreads uses the same test.
        return (contact != null) && (contact.hasSavePassword())
                && (contact.isSavePassword());
    }

    public void setContactFlag(String username, boolean flag) {
        RosterEntry contact = getContactOrCreate(username, false);
        if (contact != null) {
            contact.setSavePassword(flag);
        }
    }

    public void clearUnsavedThreads(boolean all) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG, "clearUnsavedThreads " + all);
        }
        // All changed presence rows go into one batch, which is applied only when at least one
        // contact changed.
        PendingImOperations ops = new PendingImOperations(context);
        List removedContacts = new ArrayList();

        HashMap contactMap = getContacts();
        for (Iterator iter = contactMap.values().iterator(); iter.hasNext();) {
            RosterEntry item = (RosterEntry) iter.next();
            // The unread count is reset in memory unless the flag is set. It reaches the database
            // only through the presence row below, which does not carry it.
            if ((!item.hasSavePassword()) || (!item.isSavePassword())) {
                item.setAutoLoginTimeout(0);
            }
            boolean dirty = false;

            // With all set, any contact that has presence is set to mode 7 and has its presence
            // row rewritten.
            if ((all) && (item.hasAnyPresence())) {
                dirty = true;
                item.setAge(7);
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, LOG_TAG, "clear presence for "
                            + item);
                }
            }
            if (dirty) {
                removedContacts.add(item.getName());

                updatePresenceRow(ops, item);
            }
        }
        if (!removedContacts.isEmpty()) {
            ops.apply();
            addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED,
                    removedContacts);
        }
    }

    public void updatePresence(int presence, String statusMsg, int priority,
            String resource, boolean isLogin) {
        // A different presence code stages a new presence and changes the mode: code 7 selects
        // mode 0, any other code selects mode 2. The same code with a new, non-null status message
        // stages only the text change. The same code with a null or equal message does nothing.
        if (presence != this.presence.getStatus()) {
            pendingPresence = new Z7ImPresence(presence, statusMsg, priority,
                    resource);
            // Leaving offline (presence 7 in mode 0) outside login requires auto login and an
            // account status other than 4. Otherwise a relogin callback is posted, and the staged
            // presence waits without being sent.
            if (this.presence.getStatus() == 7
                    && getOperationMode() == 0) {
                LoginPreferences settings = loadAccountSettings();
                if (!isLogin
                        && (!settings.getAutoLogin() || store.accountStatus == 4)) {
                    CallbackDispatcher.postCallbackWithArgs(
                            CallbackType2.Z7_CALLBACK_RELOGIN_REQUIRED,
                            store.accountId, 0, store.accountName);
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, LOG_TAG,
                                "updatePresence: password not saved, dispatching relogin callback");
                    }
                    return;
                }
            }

            setOperationModeWithReason(
                    presence == 7 ? 0 : 2,
                    ImReasonCode.Z7_REASON_UI_ORIGINATED);
            Log.i(
                    LOG_TAG,
                    String.format(
                            "Sending presence update from account %s: from (%d, %s) to (%d, %s)",
                            store, Integer.valueOf(this.presence.getStatus()), (!TextUtils.isEmpty(this.presence.getStatusMessage()))?this.presence.getStatusMessage():"Empty", Integer.valueOf(presence),
                            (!TextUtils.isEmpty(statusMsg))?statusMsg:"Empty"));
            // true is passed to sendPendingPresence as isLogin. This makes it send even in mode 0,
            // so choosing presence 7 still reaches the server after the mode has dropped to 0.
            addTask(ImTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE, new Boolean(
                    true));
        } else if (!(statusMsg == null || statusMsg.equals(this.presence
                .getStatusMessage()))) {
            pendingPresence = new Z7ImPresence(presence, statusMsg, priority,
                    resource);
            Log.i(
                    LOG_TAG,
                    String.format(
                            "Sending status text update from account %s: from %s to %s",
                            store,
                            (!TextUtils.isEmpty(this.presence
                                    .getStatusMessage())) ? this.presence
                                    .getStatusMessage() : "Empty",
                            (!TextUtils.isEmpty(statusMsg)) ? statusMsg
                                    : "Empty"));
            // null means isLogin is false, so a text-only change made in mode 0 is saved locally
            // and not sent.
            addTask(ImTaskType.Z7_TASK_IM_SEND_PRESENCE_UPDATE, null);
        }
    }

    private void sendPendingPresence(boolean isLogin) {
        // A missing pending presence is logged and ignored, which leaves presence and the settings
        // unchanged.
        if (pendingPresence == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, LOG_TAG, "no pending presence.");
            }
            return;
        }

        presence = pendingPresence;
        pendingPresence = null;

        int presenceCode = presence.getStatus();
        String statusMsg = presence.getStatusMessage();
        String inactiveMsg = presence.getResource();

        // The account row and the settings are updated before the mode check, so an offline change
        // is still recorded locally.
        updateAccountPresence(presence);

        setSetting(
                ClientSetting.Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER,
                Integer.valueOf(presenceCode));
        // Priority and resource are saved under the inactive presence and inactive status
        // settings, the same slots the constructor reads back.
        setSetting(
                ClientSetting.Z7_IM_CLIENT_SETTING_INACTIVE_PRESENCE_INTEGER,
                Integer.valueOf(presence.getPriority()));
        // Null strings are not saved, so the previously stored text stays in place.
        if (inactiveMsg != null) {
            setSetting(
                    ClientSetting.Z7_IM_CLIENT_SETTING_INACTIVE_STATUS_STRING,
                    presence.getResource());
        }

        if (statusMsg != null) {
            setSetting(ClientSetting.Z7_IM_CLIENT_SETTING_STATUS_STRING,
                    statusMsg);
        }

        // In mode 0, only a login-flagged update goes to the server.
        if (operationMode == 0 && !isLogin) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, LOG_TAG, "operationMode OFFLINE");
            }
            return;
        }

        // The presence code goes in the sequence field and the message in the body. It is sent as
        // command 11 with no task token.
        Chat presence = new Chat();
        presence.setSequence(presenceCode);
        if (statusMsg != null) {
            presence.setBody(statusMsg);
        }
        sendRequest((short) 11, presence, null);
    }

    public ResultCode sendInstantMessage(Z7ClientTask task) {
        // A null task or null task data is rejected before anything is written.
        if ((task == null) || (task.getData() == null)) {
            return ResultCode.INVALID_ARGUMENT;
        }

        ImSettings message = (ImSettings) task.getData();
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, LOG_TAG, String.format(
                    "Sending instant message from account %s to buddy %s, length: %d",
                    store, message.getFolderToken(),
                    Integer.valueOf(message.getFolderPath().length())));
        }

        // getContact creates an entry when the buddy is unknown. In that case no presence code is
        // set, so no chat thread is written.
        RosterEntry entry = getContact(message.getFolderToken());
        entry.setLegacyPresence(message);
        // Increments the unread count, starting at 1 when none is set.
        entry.setAutoLoginTimeout(entry.hasAutoLoginTimeout() ? entry
                .getAutoLoginTimeout() + 1 : 1);

        PendingImOperations ops = new PendingImOperations(context);
        if (entry.hasPresenceCode()) {
            insertChatThread(ops, message, entry.getPresenceCode());
        } else if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, LOG_TAG,
                    "entry not in roster. chat is not being udpated - " + entry);
        }
        insertChatMessage(ops, message);

        // The message and thread rows are committed and notifications are queued before the send.
        // They are therefore stored whatever sendRequest returns.
        ops.apply();

        List items = new ArrayList();
        items.add(message.getFolderToken());
        addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, items);
        addTask(ImTaskType.Z7_TASK_IM_NOTIFY_NEW_MESSAGE, message);

        // Command 13 carries the task id, so the reply can be matched to this task.
        return sendRequest((short) 13,
                message, Integer.valueOf(task.getId()));
    }

    /**
     * IM tasks are async
     */
    public boolean isImTask(TaskType2 type) {
        return type instanceof ImTaskType;
    }

    @Override
    protected boolean isAsyncTask(TaskType2 type) {
        return isImTask(type);
    }

    /**
     * Called when a task is dispatched to the service. Tasks of type
     * ImTaskType are handled by this class, the rest by the base class.
     */
    @Override
    public ResultCode runTask(Z7ClientTask task) {

        // Set when this class handled the task. It stays false for WAITING and for IM types that
        // reach default, so those go to super.runTask.
        boolean synced = false;

        TaskState state = task.getState();

        if (state == TaskState.Z7_TASK_STATE_NEW) {

            if (!isImTask(task.getType())) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, LOG_TAG,
                            "wrong type for this processor " + task);
                }
                // Non-IM types are rejected here without reaching the base class.
                return ResultCode.UNSUPPORTED_TASK;
            }

            ImTaskType imTaskType = (ImTaskType) task.getType();

            switch (imTaskType) {

            /*
             * Send instant message
             */
            case Z7_TASK_IM_SEND_MESSAGE: {
                ImSettings message = (ImSettings) task.getData();
                ResultCode rc = ResultCode.UNAVAILABLE;

                // Messages are sent only while the gateway is ONLINE. Otherwise an error callback
                // with the message body is posted and the task ends as UNAVAILABLE.
                if (gatewayStatus != GatewayStatus.Z7_GATEWAY_ONLINE) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, LOG_TAG,
                                "Z7_TASK_IM_SEND_MESSAGE skipped. Gateway status "
                                        + gatewayStatus);
                    }
                    CallbackDispatcher.postCallback(
                            CallbackType.IM_CALLBACK_SEND_MESSAGE_ERROR,
                            message.getFolderPath());
                    onTaskResult(task, rc);
                } else {
                    rc = sendInstantMessage(task);
                    // A non-final result is monitored for 60000 ms (60 seconds). A final result
                    // ends the task at once.
                    if (!ResultCode.isFinal(rc)) {
                        startMonitoring(task, 60000);
                    } else {
                        onTaskResult(task, rc);
                    }
                }
                onActivityObserved(true);
                synced = true;
            }
                break;
            /*
             * Send presence update
             */
            case Z7_TASK_IM_UPDATE_PRESENCE: {
                Z7ImPresence presence = (Z7ImPresence) task.getData();
                // isAvailable is passed through as the isLogin flag of updatePresence.
                updatePresence(presence.getStatus(),
                        presence.getStatusMessage(), presence.getPriority(),
                        presence.getResource(), presence.isAvailable());
                onActivityObserved(false);
                handleCompletion(task);
                synced = true;
            }
                break;
            case Z7_TASK_IM_SEND_PRESENCE_UPDATE: {
                Boolean isLogin = (Boolean) task.getData();
                // Null data is treated as isLogin false.
                sendPendingPresence(isLogin != null ? isLogin.booleanValue() : false);
                onActivityObserved(true);
                handleCompletion(task);
                synced = true;
            }
                break;
            /*
             * Notify IM client of incoming message
             */
            case Z7_TASK_IM_NOTIFY_NEW_MESSAGE: {
                synced = true;
                ImSettings message = (ImSettings) task.getData();

                Intent intent = new Intent(
                        "com.pelvitec.Z7.IM_RECEIVED");
                intent.putExtra(ACCOUNT_NAME, store.accountName);
                intent.putExtra("isp_type", IspProvider.lookup(
                        store.isp).id);
                intent.putExtra("account_id", store.accountId);
                intent.putExtra("message", message
                        .getFolderPath());
                // The email extra is the sync key for incoming messages and the token for outgoing
                // ones. is_incoming tests the same condition, and message_id carries the account
                // id.
                intent.putExtra("email",
                        message.hasFolderSyncKey() ? message.getFolderSyncKey() : message
                                .getFolderToken());
                intent.putExtra("is_incoming", message.hasFolderSyncKey());
                intent.putExtra("message_id", store.accountId);
                CallbackDispatcher.broadcastEvent(intent);

                handleCompletion(task);
                CallbackDispatcher
                        .postCallbackWithArgs(
                                CallbackType.IM_CALLBACK_INCOMING_MESSAGE,
                                store.accountId, 0, message.getFolderSyncKey());
                // Returns directly, so the synced flag set above does not affect this case.
                return ResultCode.OK;
            }

            /*
             * This task is sent whenever entries in the buddy list are added,
             * replaced, updated or removed.
             */
            case Z7_TASK_IM_NOTIFY_ROSTER_UPDATED: {
                synced = true;
                // The data must be an ArrayList of usernames. Every addTask call for this type in
                // this class passes one.
                IpcResponse response = new IpcResponse(store.accountId,
                        (ArrayList) task.getData());
                CallbackDispatcher.postCallback(
                        CallbackType.IM_CALLBACK_ROSTER_UPDATED, response);
                handleCompletion(task);
                return ResultCode.OK;
            }
            case Z7_TASK_IM_PRUNE_MESSAGE_THREADS: {
                synced = true;
                Calendar calendar = Calendar.getInstance();
                calendar.add(6, -7);

                return ResultCode.OK;
            }
            /*
             * Set operation mode for account
             */
            case Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE: {
                Settings data = (Settings) task.getData();

                // The task completes right after sending. Waiting for the response is left to
                // operationModeTimer.
                sendRequest((short) 8,
                        data, Integer.valueOf(task.getId()));

                handleCompletion(task);
                synced = true;
            }
                break;
            /*
             * Inactivity timer (IM only)
             */
            case Z7_TASK_IM_INACTIVITY_TIMER: {
                synced = true;
                // Only mode 2 drops to mode 1 here. In other modes the expiry just completes.
                if (operationMode == 2) {
                    setOperationModeWithReason(1,
                            ImReasonCode.Z7_REASON_INACTIVITY_TIMER);
                }

                handleCompletion(task);
            }
                break;
            case Z7_TASK_IM_NOTIFY_GATEWAY_STATUS: {

                synced = true;
                // The status is carried in the task data. This case only completes the task.
                handleCompletion(task);
                break;
            }
            /*
             * Notify UI about operation mode chages
             */
            case Z7_TASK_IM_NOTIFY_OPERATION_MODE: {
                synced = true;
                IntArrayMap params = (IntArrayMap) task.getData();

                // Uses the mode recorded when the task was queued. store.setNeedsConnection is
                // false only for mode 0.
                int mode = params.getInt(0, 0);

                boolean enable = mode != 0;

                store.setNeedsConnection(enable);

                if (!enable) {
                    String statusText = "";
                    String resource = "";
                    if (presence != null) {
                        statusText = presence.getStatusMessage();
                        resource = presence.getResource();
                    }
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger
                                .log(
                                        Level.INFO,
                                        LOG_TAG,
                                        "Z7_TASK_IM_NOTIFY_OPERATION_MODE: Operation mode is "
                                                + mode
                                                + ", setting local presence to offline");
                    }
                    // The current text and resource are kept while the presence code and inactive
                    // code become 7. sendPendingPresence(false) then saves it without sending when
                    // the live mode is 0.
                    pendingPresence = new Z7ImPresence(7, statusText, 7, resource);

                    sendPendingPresence(false);
                }
                handleCompletion(task);
            }
                break;
            /*
             * Add or update a buddy list entry.
             */
            case Z7_TASK_IM_MODIFY_ROSTER_ENTRY: {
                RosterEntry entry = (RosterEntry) task.getData();

                // The stored row is looked up first. Its absence decides both the insert path and
                // whether CONTACT_ADDED or CONTACT_CHANGED is posted.
                RosterEntry oldEntry = getContactOrCreate(entry.getName(),
                        false);

                PendingImOperations ops = new PendingImOperations(context);

                insertOrUpdateContact(ops, entry, oldEntry);

                IpcResponse response = new IpcResponse(store.accountId,
                        entry.getName());
                if (oldEntry == null) {
                    ops.postEvent(CallbackType.IM_CALLBACK_CONTACT_ADDED,
                            response);
                } else {
                    ops.postEvent(CallbackType.IM_CALLBACK_CONTACT_CHANGED,
                            response);
                }

                // The local change is committed before the gateway check, so it stays even when
                // the server request is skipped.
                ops.apply();

                if (gatewayStatus != GatewayStatus.Z7_GATEWAY_ONLINE) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, LOG_TAG,
                                "Roster entry ignored as gateway status is "
                                        + gatewayStatus);
                    }
                    onTaskResult(task, ResultCode.UNAVAILABLE);
                } else {
                    Account2 account = new Account2(entry);
                    // A set sequence becomes the rank of the outgoing account.
                    if (entry.isSequenceSet()) {
                        account.setRank(entry.getSequence());
                    }
                    ResultCode res = sendRosterEntryRequest(account, task
                            .getId());
                    if (!ResultCode.isFinal(res)) {
                        startMonitoring(task, 60000);
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, LOG_TAG,
                                    "taskInProgress 60 sec callback.");
                        }
                    } else {
                        onTaskResult(task, res);
                    }
                }
                onActivityObserved(false);
            }
                break;
            /*
             * A timer that triggers when a command to set operation mode has
             * not produced any response
             */
            case Z7_TASK_IM_OPERATION_MODE_CHANGE_TIMER: {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, LOG_TAG,
                            "Operation mode change timed out for account "
                                    + store);
                }
                // Example: expiries with the count at 0, 1 and 2 each resend the current mode. At
                // count 3 the gateway becomes UNREACHABLE and a notification is queued.
                if (operationRetryCount < OPERATION_MODE_CHANGE_RETRY_TIMES) {
                    operationRetryCount++;
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, LOG_TAG,
                                "Re-schedule Operation mode change task, retry times:"
                                        + operationRetryCount);
                    }
                    Settings data = new Settings();
                    data.setMode(operationMode);
                    addTask(
                            ImTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE,
                            data);
                } else {
                    gatewayStatus = GatewayStatus.Z7_GATEWAY_UNREACHABLE;
                    scheduleGatewayNotification(gatewayStatus);
                }
                handleCompletion(task);
                synced = true;
            }
                break;
            case Z7_TASK_IM_SYNC_INITIAL_PRESENCE_TO_CONTACTS: {
                // onlyNotExist true skips buddies already in syncedBuddies.
                syncPresenceToContacts(false, true);
                handleCompletion(task);
                synced = true;
            }
                break;
            default:
                break;
            }
        } else if (state == TaskState.Z7_TASK_STATE_WAITING) {
            // left to the base class
        } else if (state == TaskState.Z7_TASK_STATE_ERROR) {
            // A failed send message posts the same error callback as the offline path in the NEW
            // state. Data that is not message settings is only logged.
            if (task.getType() == ImTaskType.Z7_TASK_IM_SEND_MESSAGE) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, LOG_TAG,
                            "Message was NOT sent: " + task.getData());
                }
                try {
                    ImSettings message = (ImSettings) task
                            .getData();
                    CallbackDispatcher.postCallback(
                            CallbackType.IM_CALLBACK_SEND_MESSAGE_ERROR,
                            message.getFolderPath());
                } catch (ClassCastException e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, LOG_TAG,
                                "Error casting task data to Z7InstantMessage: "
                                        + e);
                    }
                }
            }
            synced = true;
            handleCompletion(task);
        } else if (state == TaskState.Z7_TASK_STATE_CANCELLING) {
            synced = true;
            // A cancelling task is marked CANCELLED before completion.
            task.setState(TaskState.Z7_TASK_STATE_CANCELLED);
            handleCompletion(task);
        } else if (state == TaskState.Z7_TASK_STATE_TIMED_OUT) {
            synced = true;
            handleCompletion(task);
        } else if (state == TaskState.Z7_TASK_STATE_OK) {
            ImTaskType type = (ImTaskType) task.getType();
            switch (type) {
            case Z7_TASK_IM_MODIFY_ROSTER_ENTRY:
                // On success the task data is still the RosterEntry the NEW state sent. Its
                // presence, read when the task was made, is not written again over one that the
                // server has sent since (a roster or presence push can come before this runs).
                Account2 sent = new Account2((IntArrayMap) task.getData());
                sent.remove(ResultCodes.SEQUENCE);
                // An account reporting isActive is deleted locally. Anything else is rewritten and
                // a roster update is queued.
                modifyRosterEntry(sent);
                break;
            default:
                break;
            }
            handleCompletion(task);
            synced = true;
        }
        // Tasks not marked handled, such as those in the WAITING state, go to the base class.
        return synced ? ResultCode.OK : super.runTask(task);
    }

    @Override
    public void onTaskDone(Z7ClientTask task) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, LOG_TAG, "taskRemoved." + task);
        }
    }

    public void insertChatThread(PendingImOperations ops, ImSettings message,
            int contactId) {
        // Adds a chat row under chatsUri with contactId appended, using the contact's presence
        // code. last_message_date is set to now only when the message has a body.
        ContentValues values = new ContentValues();
        values.put("groupchat", Integer.valueOf(0));
        values.put("jid_resource", message.getFolderAccount());
        values.put("last_message_date",
                message.getFolderPath() == null ? null : Long
                        .valueOf(System.currentTimeMillis()));

        values.put("last_unread_message", message.getFolderPath());
        ops.addOperation(ContentProviderOperation.newInsert(
                ContentUris.withAppendedId(ChatContract.chatsUri, contactId))
                .withValues(values).build());
    }

    public void insertOrUpdateContact(PendingImOperations ops, RosterEntry newEntry,
            RosterEntry oldEntry) {
        String userId = newEntry.getName();
        if (userId == null) {
            throw new RuntimeException("insertOrUpdateContact with no userId");
        }

        if (oldEntry != null) {
            if (newEntry.isRemoved()) {
                deleteContactRows(ops, newEntry);
                return;
            }
            boolean allUpdated = false;
            boolean isOffline = false;
            boolean changed = false;

            int[] keys = newEntry.keys();
            for (int key : keys) {
                Object attribute = newEntry.get2(key);

                if ((key == ResultCodes.RESOURCE_MAP) && (attribute != null)) {
                    if ((attribute instanceof ArrayMap)) {
                        ArrayMap resourceMap = (ArrayMap) attribute;
                        // Merges per resource. A resource whose presence sequence is 7 is removed;
                        // any other is added or replaced. An empty new map changes nothing.
                        if (!resourceMap.isEmpty()) {
                            // do we already have the resource map?
                            ArrayMap oldMap = (ArrayMap) oldEntry
                                    .get2(ResultCodes.RESOURCE_MAP);
                            if (oldMap == null) {
                                oldMap = new ArrayMap();
                                oldEntry.put(ResultCodes.RESOURCE_MAP,
                                        oldMap);
                            }
                            List keySet = resourceMap.keyList();
                            for (Iterator iter = keySet.iterator(); iter
                                    .hasNext();) {
                                String presenceKey = (String) iter.next();
                                Chat presence = new Chat(
                                        (IntArrayMap) resourceMap
                                                .get(presenceKey));
                                if (presence.getSequence() == 7) {
                                    oldMap.remove(presenceKey);
                                    if (Z7Logger.isLoggable(Level.FINE)) {
                                        Z7Logger
                                                .log(Level.FINE, LOG_TAG,
                                                        "presence map removed. "
                                                                + newEntry
                                                                        .getName());
                                    }
                                } else {
                                    oldMap.put(presenceKey, presence);
                                    if (Z7Logger.isLoggable(Level.FINE)) {
                                        Z7Logger
                                                .log(
                                                        Level.FINE,
                                                        LOG_TAG,
                                                        "presence map updated. "
                                                                + presenceKey
                                                                + "->"
                                                                + presence
                                                                + ": "
                                                                + newEntry
                                                                        .getName());
                                    }
                                }
                            }
                            allUpdated = true;
                            changed = true;

                            // Example: stored {home, work} with new {work: sequence 7} leaves
                            // {home}, and choosePresence runs. New {home: 7, work: 7} empties the
                            // map, which then removes the key and sets the contact to mode 7.
                            if ((oldMap == null) || (oldMap.isEmpty())) {
                                isOffline = true;
                                oldEntry.remove(ResultCodes.RESOURCE_MAP);

                                if (Z7Logger.isLoggable(Level.FINE)) {
                                    Z7Logger
                                            .log(Level.FINE, LOG_TAG,
                                                    "resource map cleared. "
                                                            + newEntry
                                                                    .getName());
                                }
                            }

                        }
                    } else if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, LOG_TAG,
                                "resource map not ArrayMap."
                                        + attribute.getClass());
                    }
                }
                // For every other key, null removes the stored value and any other value replaces
                // it. changed records whether the stored value actually differed.
                if (key != ResultCodes.KEY_EXCLUDED) {
                    if (attribute == null) {
                        Object removedValue = oldEntry.remove(key);
                        if (removedValue != null) {
                            changed = true;
                        }
                    } else if (!attribute.equals(oldEntry.put(key,
                            attribute))) {
                        changed = true;
                    }
                }
            }
            if (isOffline) {
                oldEntry.setAge(7);
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, LOG_TAG,
                            "resource map cleared. setting to offline "
                                    + newEntry.getName());
                }
            } else if (allUpdated) {
                oldEntry.choosePresence();
            }
            // Flags are compared separately, and a difference alone is enough to write the row.
            if (newEntry.getFlags() != oldEntry.getFlags()) {
                changed = true;
                oldEntry.setFlags(newEntry.getFlags());
            }
            if (changed) {
                writeContactRow(ops, oldEntry, true, true);
            }
        } else {
            (new RosterEntry(newEntry)).setName(userId);
            writeContactRow(ops, newEntry, false, true);
        }
    }

    protected void writeContactRow(PendingImOperations ops,
            RosterEntry newEntry, boolean exists, boolean updatePresence) {
        // exists picks between an update matched on username and account and an insert. Only new
        // rows get username, a default nickname and subscription statuses of 0.
        String userId = newEntry.getName();
        if (userId == null) {
            throw new RuntimeException("insertOrUpdateContact with no userId");
        }

        String where = null;

        ContentValues values = new ContentValues();
        values.put("account", Integer.valueOf(store.accountId));

        if (exists) {
            where = "username=? AND account=" + store.accountId;
        } else {
            values.put("toSubscriptionStatus", Integer.valueOf(0));
            values.put("fromSubscriptionStatus", Integer.valueOf(0));
        }

        List groups;
        if (newEntry.hasTags()) {
            groups = newEntry.getTags();
        } else {
            groups = new ArrayList(1);
        }
        // A contact without tags goes to the default group string. The Yahoo variant is used when
        // the account name starts with "yahoo".
        if (groups.isEmpty()) {
            groups
                    .add(UnsharedCommon
                            .getAccountName(store.accountId)
                            .startsWith("yahoo") ? context
                            .getResources().getString(
                                    R.string.im_group_if_none_exist_yahoo)
                            : context.getResources().getString(
                                    R.string.im_group_if_none_exist));
        }

        Iterator iter = groups.iterator();
        if (iter.hasNext()) {
            // Only the first tag is stored. getOrCreateProtocolId may insert a list row at once,
            // outside this batch.
            values.put("contactList",
                    Integer.valueOf(getOrCreateProtocolId((String) iter.next())));
        }

        if (!exists) {
            values.put("username", userId);
        }
        if (newEntry.getNickname() != null) {
            values.put("nickname", newEntry.getNickname());
        } else if (!exists) {
            values.put("nickname", userId);
        }

        if (newEntry.hasRank()) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, LOG_TAG, "getFromSubscriptionStatus :"
                        + newEntry.getRank() + " from "
                        + userId);
            }
            int subStatus = newEntry.getRank();

            values.put("fromSubscriptionStatus", Integer.valueOf(subStatus));
            // Rank 3 is written as the from-subscription status and also raises a subscription
            // request notification.
            if (subStatus == 3) {
                presenceNotifier.notifySubscriptionRequest(store.accountId,
                        0L, newEntry.getName(), newEntry.getNickname());
            }
        }

        if (newEntry.hasScore()) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, LOG_TAG, "getToSubscriptionStatus :"
                        + newEntry.getScore());
            }
            values.put("toSubscriptionStatus", Integer.valueOf(newEntry
                    .getScore()));
        }
        if ((newEntry.hasCreated()) && (Z7Logger.isLoggable(Level.WARNING))) {
            Z7Logger.log(Level.WARNING, LOG_TAG, "getTimestamp :"
                    + newEntry.getCreated());
        }
        // The in-memory count from setAutoLoginTimeout is stored as the unread column.
        if (newEntry.hasAutoLoginTimeout()) {
            values.put("unread", Integer.valueOf(newEntry
                    .getAutoLoginTimeout()));
        }

        if (newEntry.hasFooter()) {
            contactImageStore.onHashReceived(newEntry.getName(), newEntry
                    .getFooter());
        }

        // Always true here, since account is put into values first.
        if (values.size() != 0) {
            if (!exists) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactContract.contactsUri).withValues(
                                values);
                builder.withYieldAllowed(true);
                // The int returned by addOperation becomes the entry's presence code, which
                // insertChatThread and deleteContactRows use as the contact id.
                int presenceRowId = ops.addOperation(builder.build(),
                        new InternalIdListener(this, newEntry));
                if (newEntry.hasLegacyPresence()) {
                    ImSettings message = newEntry.getLegacyPresence();
                    // The message is added only when updatePresence is true. receiveInstantMessage
                    // passes false and inserts the message itself, so it is stored once.
                    if ((message.size() != 0) && (updatePresence)) {
                        insertChatMessage(ops, message);
                    }
                }

                newEntry.setPresenceCode(presenceRowId);

            } else {
                ops.addOperation(ContentProviderOperation
                        .newUpdate(ContactContract.contactsUri)
                        .withValues(values)
                        .withSelection(where, new String[] { userId }).build());
                if (newEntry.hasLegacyPresence()) {
                    ImSettings message = newEntry.getLegacyPresence();
                    if (message.size() == 0) {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, LOG_TAG,
                                    "fixthis. lastMessage is empty for "
                                            + newEntry);
                        }
                    } else {
                        if (newEntry.hasPresenceCode()) {
                            insertChatThread(ops, message, newEntry
                                    .getPresenceCode());
                        }
                        if (updatePresence) {
                            insertChatMessage(ops, message);
                        }
                    }
                }
            }
        }
        // A presence row is written only when the entry has a mode set.
        if (newEntry.hasAge()) {
            updatePresenceRow(ops, newEntry);
        }
    }

    public void setActiveChat(String buddy, boolean active) {
        // Opening or closing a chat clears that buddy's unread count and notification. Closing
        // resets activeChatBuddy only if this buddy is the active one.
        setContactOffline(buddy);
        if (active) {
            activeChatBuddy = buddy;
        } else if (buddy.equals(activeChatBuddy)) {
            activeChatBuddy = null;
        }
    }

    /**
     * Maps the account's ISP string to the Im protocol numbers used in ContactsContract: aim 0,
     * msn 1, yahoo 2, gmail 5, jabber 7. The match is exact, and an unmatched string is logged and
     * mapped to 5.
     */
    private int mapProtocolToId(String protocol) {

        if (("gmail".equals(protocol)))
            return 5;
        if (("jabber".equals(protocol))) {
            return 7;
        }

        if (("msn".equals(protocol)))
            return 1;
        if (("yahoo".equals(protocol))) {
            return 2;
        }

        if (("aim".equals(protocol))) {
            return 0;
        }
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, LOG_TAG, "could not map protocol "
                    + protocol);
        }
        return 5;
    }

    private int mapPresenceMode(int mode) {
        // Maps the stored mode to a ContactsContract.StatusUpdates presence value. For example, 1
        // maps to 5 and 3 to 4; 2, 4 and 5 map to 2. Any value without a case, including 7, maps
        // to 0.
        switch (mode) {
        case 3:
            return 4;
        case 5:
            return 2;
        case 2:
            return 2;
        case 4:
            return 2;
        case 1:
            return 5;
        case 0:
            return 0;
        case 6:
            return 1;
        }
        return 0;
    }

    private void initNotificationSettings(int accountId) {
        // Turns on new-message, audio and vibration notifications only where no value is saved
        // yet, so existing choices are kept. It commits only if a default was added.
        boolean needCommit = false;

        Prefs prefs = UnsharedCommon.getPrefsByIndex(accountId);
        PrefsEditor editor = prefs.edit();
        if (!prefs
                .contains(ClientSetting.Z7_IM_CLIENT_SETTING_NEW_MESSAGE_NOTIFICATION_BOOLEAN.toString())) {
            editor
                    .putBoolean(
                            ClientSetting.Z7_IM_CLIENT_SETTING_NEW_MESSAGE_NOTIFICATION_BOOLEAN
                                    .toString(), true);

            needCommit = true;
        }
        if (!prefs
                .contains(ClientSetting.Z7_IM_CLIENT_SETTING_AUDIO_NOTIFICATION_BOOLEAN
                        .toString())) {
            editor
                    .putBoolean(
                            ClientSetting.Z7_IM_CLIENT_SETTING_AUDIO_NOTIFICATION_BOOLEAN
                                    .toString(), true);

            needCommit = true;
        }
        if (!prefs
                .contains(ClientSetting.Z7_IM_CLIENT_SETTING_VIBRATION_NOTIFICATION_BOOLEAN
                        .toString())) {
            editor
                    .putBoolean(
                            ClientSetting.Z7_IM_CLIENT_SETTING_VIBRATION_NOTIFICATION_BOOLEAN
                                    .toString(), true);

            needCommit = true;
        }
        if (needCommit) {
            editor.commit();
        }
    }

    private void insertChatMessage(PendingImOperations ops, ImSettings message) {
        // A message with a sync key is stored as incoming (type 1), with the sync key as its
        // contact. One without a key is outgoing (type 0), with the token as its contact. The date
        // is the message date, or now when there is none.
        long date = message.hasFolderDate() ? message.getFolderDate()
                .getTime() : System.currentTimeMillis();
        int type = message.hasFolderSyncKey() ? 1 : 0;
        String subject = message.hasFolderSyncKey() ? message.getFolderSyncKey() : message
                .getFolderToken();

        ContentValues values = new ContentValues();
        values.put("account", Integer.valueOf(store.accountId));
        values.put("contact", subject);
        values.put("body", message.getFolderPath());
        values.put("date", Long.valueOf(date));
        values.put("type", Integer.valueOf(type));
        ops.addOperation(ContentProviderOperation
                .newInsert(MessageContract.messagesUri).withValues(values)
                .build());
    }

    protected void updatePresenceRow(PendingImOperations ops, RosterEntry entry) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, LOG_TAG,
                    "updatePresenceOp, presence type " + entry.getAge()
                            + ", status text " + entry.getPhone());
        }
        // The system contact status is updated first, as a direct insert outside this batch.
        syncSinglePresence(entry);

        ContentValues values = new ContentValues();
        values.put("status", entry.getPhone());

        values.put("mode", Integer.valueOf(entry.getAge()));
        values.put("contact", entry.getName());

        values.put("account_id", Integer.valueOf(store.accountId));

        values.put("prefromSubscriptionStatus",
                Integer.valueOf(entry.getFlags()));
        // A map that fails to encode is logged, and the resource_map column is left out of the
        // row. A missing map writes null.
        if (entry.hasResourcePresenceMap()) {
            ArrayMap m = entry.getResourcePresenceMap();
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, LOG_TAG,
                        "updatePresence: resourcePresenceMap contents: " + m);
            }
            try {
                byte[] map = MatrixReader.encode((Object) m);
                values.put("resource_map", map);
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.logThrown(Level.WARNING, LOG_TAG, e.getMessage(),
                            e);
                }
            }
        } else {
            values.put("resource_map", (byte[]) null);
        }
        // A dirty entry already has a presence row, found by contact and account id. Any other
        // entry gets a new row.
        if (entry.isDirty()) {
            String where = "contact=? AND account_id=" + store.accountId;

            ops.addOperation(ContentProviderOperation.newUpdate(
                    PresenceContract.presenceUri).withValues(values)
                    .withSelection(where, new String[] { entry.getName() })
                    .build());
        } else {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(PresenceContract.presenceUri);
            builder.withValues(values);
            ops.addOperation(builder.build());
        }

        ops.postEvent(CallbackType.IM_CALLBACK_CONTACT_PRESENCE_UPDATED, entry
                .getName());
    }

    public void syncPresence(boolean rewrite) {
        // Rewrites every contact's system status, ignoring syncedBuddies.
        syncPresenceToContacts(rewrite, false);
    }

    public void syncPresenceToContacts(boolean rewrite, boolean onlyNotExist) {
        Log.d(LOG_TAG, "Sync presence to contacts, current account:"
                + store.displayName + ", isClear:" + rewrite
                + ", isOnlyAddNotExist:" + onlyNotExist);

        HashMap entryMap = getContacts();

        for (Iterator iter = entryMap.values().iterator(); iter.hasNext();) {
            RosterEntry entry = (RosterEntry) iter.next();
            // With rewrite set, each entry's mode and status are reset in memory before syncing.
            // The system contacts therefore get mode 0 and the text "Empty".
            if (rewrite) {
                entry.setAge(0);
                entry.setPhone((String) null);
            }
            if (onlyNotExist) {
                if (!syncedBuddies.contains(entry.getName())) {
                    syncSinglePresence(entry);
                } else if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, LOG_TAG, "Buddy["
                            + entry.getName() + "] has synced");
                }
            } else {
                syncSinglePresence(entry);
            }
        }
    }

    private void syncSinglePresence(RosterEntry entry) {
        String username = entry.getName();

        // An empty status message is sent as the literal text "Empty".
        int mode = mapPresenceMode(entry.getAge());
        String statusMsg = "Empty";
        if (!TextUtils.isEmpty(entry.getPhone())) {
            statusMsg = entry.getPhone();
        }
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, LOG_TAG,
                    "syncPresenceToContacts, presnece for " + username
                            + " changed. newPresence(" + mode + " / "
                            + statusMsg + ")");
        }

        ContentValues values = new ContentValues();
        int protocolId = mapProtocolToId(getStore().isp);
        values.put("protocol", Integer.valueOf(protocolId));
        values.put("im_handle", username);
        values.put("mode", Integer.valueOf(mode));
        values.put("status", statusMsg);
        try {
            // The insert goes straight to ContactsContract.StatusUpdates. Failures are logged, and
            // the name is still recorded as synced below.
            context.getContentResolver().insert(
                    ContactsContract.StatusUpdates.CONTENT_URI, values);
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, LOG_TAG,
                        "syncSinglePresence encounter exception - ", e);
            }
        }
        if (!syncedBuddies.contains(entry.getName())) {
            syncedBuddies.add(entry.getName());
        }
    }

    private String getProtocolName(int id) {
        // Reloads every contact list of the account on each call. It returns null when the id is
        // not among them.
        Hashtable contactList = new Hashtable();
        Cursor cursor = context.getContentResolver().query(
                ContactListContract.contactListsUri,
                new String[] { "_id", "name" },
                "account=" + store.accountId, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Integer protocolId = Integer.valueOf(cursor.getInt(0));
                        String name = cursor.getString(1);
                        contactList.put(protocolId, name);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return (String) contactList.get(Integer.valueOf(id));
    }

    /**
     * Returns the id of the contact list with this name, creating the list when it is missing. The
     * insert runs at once, not in a batch. A failed insert returns -1, which is then stored as the
     * contactList value.
     */
    private int getOrCreateProtocolId(String name) {
        HashMap map = new HashMap();
        Cursor cursor = context.getContentResolver().query(
                ContactListContract.contactListsUri,
                new String[] { "_id", "name" },
                "account=" + store.accountId, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        map.put(cursor.getString(1), Integer.valueOf(cursor
                                .getInt(0)));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        if (map.containsKey(name)) {
            return ((Integer) map.get(name)).intValue();
        }
        Uri uri = ContactListContract.contactListsUri;

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("account", Integer.valueOf(store.accountId));
        Uri inserted = context.getContentResolver().insert(uri, values);
        if (inserted == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, LOG_TAG, "insert failed for " + uri
                        + " " + values);
            }
            return -1;
        }
        long id = ContentUris.parseId(inserted);
        map.put(name, Integer.valueOf((int) id));
        return (int) id;
    }

    /**
     * Deletes contancs and presence information for a contact
     */
    private void deleteContactRows(PendingImOperations ops, RosterEntry entry) {
        // The contact row is always deleted. Presence and chat rows are touched only when the
        // entry has a presence code.
        ops.addOperation(ContentProviderOperation
                .newDelete(ContactContract.contactsUri)
                .withSelection("username=? AND account=?",
                        new String[] { entry.getName(),
                                String.valueOf(store.accountId) }).build());

        if (entry.hasPresenceCode()) {

            // The presence row is rewritten as mode 7 with empty text. The row itself is not
            // deleted.
            entry.setAge(7);
            entry.setPhone("");
            updatePresenceRow(ops, entry);

            ops.addOperation(ContentProviderOperation
                    .newDelete(ChatContract.chatsUri).withSelection(
                            "contact_id=" + entry.getPresenceCode(), null).build());
        }

        IpcResponse response = new IpcResponse(store.accountId,
                entry.getName());
        ops
                .postEvent(CallbackType.IM_CALLBACK_CONTACT_REMOVED, response);

        // The avatar store is told right away, before the batch is applied.
        contactImageStore.onContactDeleted(entry.getName());
    }

    /**
     * Deletes a contact from the roster, including presence and chats.
     */
    public void deleteContact(RosterEntry entry) {
        if (entry != null) {

            PendingImOperations ops = new PendingImOperations(context);
            deleteContactRows(ops, entry);

            // apply's boolean result only chooses the log message.
            if (ops.apply()) {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, LOG_TAG, String.format(
                            "Deleted buddy %s from account %s", entry
                                    .getName(), store));
                }
            } else if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, LOG_TAG, String.format(
                        "Could not delete buddy %s from account %s", entry
                                .getName(), store));
            }
        }
    }

    private void updateAccountPresence(Z7ImPresence presence) {
        ContentValues values = new ContentValues();
        // A null status message leaves the stored im_status unchanged. The update runs at once,
        // outside any batch.
        values.put("im_mode", Integer.valueOf(presence.getStatus()));

        if (presence.getStatusMessage() != null) {
            values.put("im_status", presence
                    .getStatusMessage());
        }
        context.getContentResolver().update(AccountContract.accountsUri,
                values, "account_id=" + store.accountId, null);
    }

    public void setSetting(ClientSetting cs, Object value) {
        // Null values and types other than Boolean, Integer or String throw. A value whose type
        // does not match the key's fragment fails its cast. Each call commits on its own.
        if ((value == null)
                || ((!(value instanceof Boolean))
                        && (!(value instanceof Integer)) && (!(value instanceof String)))) {
            throw new RuntimeException("setting value cannot be handled "
                    + value);
        }
        Prefs prefs = UnsharedCommon.getPrefsByIndex(store.accountId);
        PrefsEditor editor = prefs.edit();
        String key = cs.toString();

        if (key.contains("_STRING")) {
            editor.putString(key, (String) value);
        } else if ((key.contains("_BOOLEAN")) || (key.contains("checkbox"))) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (key.contains("_INTEGER")) {
            editor.putInt(key, ((Integer) value).intValue());
        } else {
            throw new RuntimeException(
                    "setting must indicate the type string/boolean/integer "
                            + cs);
        }

        editor.commit();
    }

    public Object getSetting(ClientSetting cs) {
        Prefs prefs = UnsharedCommon.getPrefsByIndex(store.accountId);
        Object value = null;
        String key = cs.toString();

        // Missing keys return null for strings, false for booleans and -1 for integers. Integer
        // settings are therefore never null, and -1 means never saved.
        if (key.contains("_STRING")) {
            value = prefs.getString(key, null);
        } else if ((key.contains("_BOOLEAN")) || (key.contains("checkbox"))) {
            value = Boolean.valueOf(prefs.getBoolean(key, false));
        } else if (key.contains("_INTEGER")) {
            value = Integer.valueOf(prefs.getInt(key, -1));
        } else {
            throw new RuntimeException("setting not handled " + cs);
        }

        return value;
    }

    public Z7ImPresence getPresence() {
        return presence;
    }

    public GatewayStatus getGatewayStatus() {
        return gatewayStatus;
    }

    public int getOperationMode() {
        return operationMode;
    }

    public void onClientNotification(ValueSource source, Object value) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG,
                    "handleClientNotification. Account " + store
                            + " status: " + (int) store.accountStatus
                            + " , endpoint status: "
                            + (int) store.endpointStatus);
        }
        // Branches are tested in order, and the first match wins. Example: after status 4, a
        // status 3 with endpoint 1 takes the second branch, sets the gateway to ONLINE without a
        // notification and sets mode 2, instead of running recovery.
        if ((store.accountStatus == 6)
                && (store.endpointStatus == 2)) {
            setOperationModeWithReason(0,
                    ImReasonCode.Z7_REASON_ACCOUNT_EXPIRED);
        } else if ((lastAccountStatus == 4)
                && (store.accountStatus == 3)) {
            gatewayStatus = GatewayStatus.Z7_GATEWAY_ONLINE;
            setOperationMode(2);
        } else if (((store.accountStatus == 3) || (store.accountStatus == 2))
                && (store.endpointStatus == 1)) {
            attemptGatewayRecovery();
        } else if ((store.endpointStatus == 2)
                && ((gatewayStatus == GatewayStatus.Z7_GATEWAY_ONLINE) || (gatewayStatus == GatewayStatus.Z7_GATEWAY_UNKNOWN))) {
            // An endpoint status of 2 while the gateway is ONLINE or UNKNOWN marks the gateway
            // unreachable.
            processGatewayStatus(GatewayStatus.Z7_GATEWAY_UNREACHABLE);
        } else if (store.accountStatus == 4) {
            setOperationModeWithReason(0,
                    ImReasonCode.Z7_REASON_INVALID_PASSWORD);
        }

        // Recorded after the branches, so the 4-to-3 test compares against the previous call.
        lastAccountStatus = store.accountStatus;
    }

    @Override
    protected void onFinished() {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger
                    .log(Level.FINEST, LOG_TAG,
                            "onDestory. Trying to notify the connector... Inactive.");
        }

        // Shutdown sets mode 1 and queues that change before the receiver from the constructor is
        // handed to postProvisioningFailure.
        setOperationModeWithReason(1,
                ImReasonCode.Z7_REASON_SERVICE_SHUTDOWN);
        CallbackDispatcher.postProvisioningFailure(callbackReceiver);
    }

    public void setUiActive(boolean active) {
        // Only a real change acts. Becoming active leaves the inactivity timer cancelled, and
        // becoming inactive restarts it. Either way, mode 1 is raised to 2.
        if (active != uiActive) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, LOG_TAG, "setUIStateActive: "
                        + "mIsUIActive=" + uiActive + "; isActive=" + active);
            }

            uiActive = active;
            onActivityObserved(true);
        }
    }

    protected void cancelOperationModeTimer() {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG,
                    "About to cancel operation mode change timer if exists");
        }
        operationModeTimer.cancel();
        // A fresh timer always starts with a full set of resends.
        operationRetryCount = 0;
    }

    void notifyPendingSubscriptions() {
        List removed = new ArrayList();
        HashMap contacts = getContacts();
        for (Iterator iter = contacts.values().iterator(); iter.hasNext();) {
            RosterEntry entry = (RosterEntry) iter.next();
            // Rank 3 marks a pending subscription request. Each such contact is deleted in its own
            // batch, and one roster update then lists all their names.
            if (entry.getRank() == 3) {
                removed.add(entry.getName());
                entry.setRemoved(true);
                deleteContact(entry);
            }
        }
        if (!removed.isEmpty()) {
            addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, removed);
        }
    }

    public void scheduleGatewayNotification(GatewayStatus status) {
        // Only the latest gateway notification task is meant to stay queued.
        cancelTask(gatewayStatusTaskId);
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, LOG_TAG, String.format(
                    "Scheduling gateway status notification for account %s: %s",
                    store, status.toString()));
        }
        Retries data = new Retries();
        // The task carries the gatewayStatus field, not the parameter. Every caller in this class
        // passes gatewayStatus, so the two are the same.
        data.setRetries(gatewayStatus.getImConstantsValue());
        gatewayStatusTaskId = addTask(
                ImTaskType.Z7_TASK_IM_NOTIFY_GATEWAY_STATUS, data);
    }

    public boolean receiveInstantMessage(Event data) {

        Log.i(LOG_TAG, String.format(
                "Account %s received instant message from %s, length: %d",
                store, data.getTitle(),
                Integer.valueOf(data.getLocation().length())));

        // Transport, encoding, priority and header fields are removed before the event is stored.
        // A message without a date gets the current time.
        data.removeField(ResultCodes.FIELD_TRANSPORT);
        data.removeField(ResultCodes.FIELD_ENCODING);
        data.removeField(ResultCodes.FIELD_PRIORITY);
        data.removeField(ResultCodes.FIELD_HEADERS);
        if (!data.hasDate()) {
            data.setDate(new Date());
        }

        // Creates an entry for an unknown sender. With no presence code, writeContactRow then
        // inserts a new contact row.
        RosterEntry entry = getContact(data.getTitle());
        entry.setLegacyPresence(data);

        String username = data.getTitle();
        String nickname = entry.getNickname();
        String fullName = CommonUtils.isNullOrEmpty(nickname) ? username
                : nickname;

        // The chat open through setActiveChat, matched case-insensitively, keeps its unread count
        // at 0. Any other sender's count goes up by 1, or starts at 1.
        if ((activeChatBuddy != null)
                && (activeChatBuddy.equalsIgnoreCase(username))) {
            entry.setAutoLoginTimeout(0);
        } else {
            entry.setAutoLoginTimeout(entry.hasAutoLoginTimeout() ? entry
                    .getAutoLoginTimeout() + 1 : 1);
        }

        PendingImOperations ops = new PendingImOperations(context);

        // A new contact gets mode 7, so writeContactRow also writes a presence row for it.
        if (!entry.hasAge()) {
            entry.setAge(7);
        }

        writeContactRow(ops, entry, entry.hasPresenceCode(), false);
        insertChatMessage(ops, entry.getLegacyPresence());

        ops.apply();

        // No status bar notification is shown for the chat that is currently open.
        if ((activeChatBuddy == null)
                || (!activeChatBuddy.equalsIgnoreCase(username))) {
            presenceNotifier.notifyChatMessage(store.accountId, entry
                    .getPresenceCode(), username, fullName, data.getLocation(),
                    false);
        }

        List items = new ArrayList();
        items.add(username);
        addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, items);
        addTask(ImTaskType.Z7_TASK_IM_NOTIFY_NEW_MESSAGE, entry
                .getLegacyPresence());

        // Always returns true. The result does not depend on whether the database writes
        // succeeded.
        return true;
    }

    public AvatarManager getContactImageStore() {
        return contactImageStore;
    }

}
