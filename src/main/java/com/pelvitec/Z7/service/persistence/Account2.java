/*
 * Keeps one account's identity, endpoint connection, per-service state map and running sync tasks,
 * and keeps those service states in step with both the server and the Android account and sync
 * settings. At login, handleLoginResult resets the advertised services, opens the MessageRouter
 * settings handler and asks it to activate services through applyServiceState, which records each
 * request in pendingStates. The SettingsAccessor methods (setRange, setAll, loadAll, kindOf) are
 * how this object reads and writes states once it is handed to the router via setTransport.
 * setRange stores the new state, mirrors it to ContentResolver sync flags, maintains ServiceInfo
 * rows and starts or tears down service tasks. syncServiceStates works the other way: it reads the
 * external sync toggles and uses pendingStates and queuedStates so that a user change made while a
 * request is in flight wins over the server's reply.
 */
package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.provider.ServiceInfoContract;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.im.ClientInstantMessagingService;
import com.pelvitec.Z7.service.ping.PingTracker;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.settings.CalendarSettings;
import com.pelvitec.Z7.service.settings.ContactSettings;
import com.pelvitec.Z7.service.settings.EmailSettings;
import com.pelvitec.Z7.service.settings.NoteSettings;
import com.pelvitec.Z7.service.settings.MessageRouter;
import com.pelvitec.Z7.service.settings.SettingsStorageHandler;
import com.pelvitec.Z7.service.settings.SyncSettings;
import com.pelvitec.Z7.service.settings.TaskSettings;
import com.pelvitec.Z7.util.ByteProvider;
import com.pelvitec.Z7.service.eassync.UuidBytesProvider;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.util.TextCodec;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.AccountCreator;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.StateListener;
import com.pelvitec.contacts.SyncRecord;
import com.pelvitec.endpoint.EndpointState;
import com.pelvitec.endpoint.EndpointStatus;
import com.pelvitec.crypto.Crypto;
import com.pelvitec.provisioning.EndpointInfo;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportStreamFactory;
import com.pelvitec.settings.SettingsOperations;
import com.pelvitec.settings.ServiceState;
import com.pelvitec.settings.SettingsAccessor;
import com.pelvitec.sync2.ChangeMerger;
import com.pelvitec.sync2.FlaggedId;
import com.pelvitec.sync2.MailSyncServiceInfo;
import com.pelvitec.sync2.PersistentOperation;
import com.pelvitec.sync2.SyncCallback;
import com.pelvitec.sync2.SyncContentHandlerImpl;
import com.pelvitec.sync2.SyncFlags;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncSession;
import com.pelvitec.sync2.TxLogManager;
import com.pelvitec.transfer.TransferDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Two instances are equal when their accountId values match, whatever their other fields hold.
 */
public class Account2 implements SettingsAccessor {
    protected final ClientCore context;
    private TransferDispatcher syncAdapter;
    /**
     * remember to use isSuspended()/setSuspended() methods to access this
     */
    private boolean suspended;
    public static String ACCOUNT_TAG = "Z7Accounts";
	public String accountName;
	public int accountId;
	public boolean keptInSync = false;
	public boolean storingPassword = false;

	public String encryptedPassword;
	public String displayName = "";
	public String email;
	public String isp = "";
	public String notes = "";
	public String endpointName = "";
	public String username;
	/**
	 * Filled from the syncStrategy argument of the full constructor, not from any transport
	 * setting.
	 */
	public int port;
	public int syncLevel = 0;
	public boolean enabled = false;
    /**
     * Starts at 0; setEndpointStatus moves it to 1 (logged as endpoint up) or 2 (logged as
     * endpoint down).
     */
    public byte endpointStatus = 0;
	public int flags;
	public int accountType;
    public boolean connected;
	
	public EndpointInfo settings;
    private final EndpointState connection;
	/**
	 * the services known to this account.
	 */
    short[] knownServices = { 256, 261, 258, 257, 283, 282, 284 };
	/**
	 * Holds boxed Short ids; init2 fills it when empty, and loadAll, pushServiceStates, setEmail2
	 * and supportsService all iterate or search it.
	 */
	public List serviceList = new ArrayList();
	
	protected AccountDataCache dataStore;
	/**
	 * Confirmed state per service id (Short to ServiceState); an id with no entry reads as -1
	 * through kindOf.
	 */
	protected HashMap serviceStates = new HashMap();
	/**
	 * Short to Byte: states requested from the router or submitted for activation but not yet
	 * confirmed by setRange, which removes the entry.
	 */
	protected HashMap pendingStates = new HashMap();
	/**
	 * Short to Byte: external toggles seen by syncServiceStates while a request was pending;
	 * setRange lets such a value override a differing server state.
	 */
	protected HashMap queuedStates = new HashMap();

	/**
	 * active service tasks.
	 */
	private final HashMap serviceTasks;
	/**
	 * Cache of the datastore_count column per service id (Integer keys), read-through in
	 * getDataStoreCount.
	 */
	private final ConcurrentHashMap dataStoreCounts;
	private final TaskScheduler serviceEvents;

	/**
	 * Starts at 2, which stateName reports as REGISTERED.
	 */
	public byte accountStatus = 2;
	
	// settings handler of this account
	private MessageRouter serviceHandler = null;
	/**
	 * Set once openServiceHandler has built and registered the router; it is never reset, so the
	 * handler is created at most once per instance.
	 */
	private boolean handlerCreated = false;
	public long lastUpdate = 0;
	public int syncWindow = -1;
	/**
	 * Read back by isNotified(); when set, sendPendingTransmissions also submits a default profile
	 * update.
	 */
	private boolean exclusiveFlag = false;
	public Account nativeAccount; // AccountManager API object
	private ByteProvider cache;

	/**
	 * The only services syncServiceStates reconciles with the external sync toggles.
	 */
	protected static final short[] SYNC_SERVICE_IDS = { 258, 257 };
	
	/**
	 * Shared setup for both constructors: task queue, connection and settings-provider
	 * registration happen here before any account fields are assigned.
	 */
	protected Account2(ClientCore context, int accountId){
		this.accountId = accountId;
		this.context = context;
        serviceEvents = context.getTaskQueue();

        serviceTasks = new HashMap(3);
        dataStoreCounts = new ConcurrentHashMap();

        // Connection info
        connection = this.context.createConnection(this);
        // At this point accountType is still its default 0, so isImAccount() is false and only the
        // push setting decides; the full constructor repeats this call once the type is known.
        connection.setStatusPending(this.isImAccount() || !UnsharedCommon.isPushEnabled());

        this.cache = UuidBytesProvider.getInstance();

        // Registers the provider returned by getSettingsState() under this accountId.
        SyncSettingsRegistry.registerProvider(this.accountId, getSettingsState());
	}
	
	/**
	 * Maps an account status byte to a log label; values 0 to 8 have names, and anything else
	 * gives "unknown value", distinct from the "UNKNOWN" label for 0.
	 */
	public static String stateName(byte state){
		String retval = "";
		switch(state){
		case 0:{
			retval = "UNKNOWN";
			break;
		}
		case 1:{
			retval = "NEW";
			break;
		}
		case 2:{
			retval = "REGISTERED";
			break;
		}
		case 3:{
			retval = "LOGGED_IN";
			break;
		}
		case 4:{
			retval = "REQUIRES_RELOGIN";
			break;
		}
		case 5:{
			retval = "REMOVING";
			break;
		}
		case 6:{
			retval = "EXPIRED";
			break;
		}
		case 7:{
			retval = "SYNCING";
			break;
		}
		case 8:{
			retval = "RELOGIN_NOT_POSSIBLE";
			break;
		}
		default:{
			retval = "unknown value";
		}
		}
		return retval;
	}
	
	public boolean isNotified(){
		return exclusiveFlag;
	}

	public void setNotified(boolean flag){
		this.exclusiveFlag = flag;
	}

    public TaskScheduler getTaskScheduler() {
        return serviceEvents;
    }
    
    /**
     * Returns the cached AccountManager account, or scans accounts of getAuthenticatorType() for
     * one whose "account_internal_id" user data parses to accountId. An exception for one account,
     * such as a non-numeric id, is logged and the scan moves on. When nothing matches the result
     * is null and the next call scans again, because nothing is cached.
     */
    public Account getNativeAccount(){
    	if(nativeAccount == null){
    		AccountManager manager = AccountManager.get(Z7App.getInstance());
    		Account[] accounts = manager.getAccountsByType(getAuthenticatorType());
    		int i = 0;
    		boolean found = false;
    		while(!found && i < accounts.length){
    			try{
    				String userId = manager.getUserData(accounts[i], "account_internal_id");
    				if(userId != null && Integer.parseInt(userId) == accountId){
    					found = true;
    					if (Z7Logger.isLoggable(Level.FINE)) {
                            Z7Logger.log(Level.FINE, "Z7Account", "found the native account matching id " + accountId +": " + accounts[i]);
                        }
    					nativeAccount = accounts[i];
    				}
    			}catch(Exception e){
    				if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, "Z7Account", "Error while searching for native account", e);
                    }
    			}
    			i++;
    		}
    	}
    	return nativeAccount;
    }
    
	/**
	 * Email accounts are matched on isp case-insensitively against four fixed values; an email
	 * account with any other isp falls through to the base type, as do account types that are
	 * neither email, IM, feed nor ping.
	 */
	public String getAuthenticatorType() {
		if(isEmailAccount()){
			if(this.isp.equalsIgnoreCase("yahoo")){
				return "com.pelvitec.Z7.yahoo";
			} else if(this.isp.equalsIgnoreCase("msn")){
				return "com.pelvitec.Z7.msn";
			} else if(this.isp.equalsIgnoreCase("gmail")){
				return "com.pelvitec.Z7.gmail";
			} else if(this.isp.equalsIgnoreCase("work")){
				return "com.pelvitec.Z7.work";
			}
		} else if (isImAccount()) {
            return "com.pelvitec.Z7.im";
        } else if (isFeedAccount()) {
            return "com.pelvitec.Z7.feed";
        } else if (isPingAccount()) {
            return "com.pelvitec.Z7.ping";
        }
		return "com.pelvitec.Z7";
	}

    /**
     * Delegates to the shared constructor first, so the connection already exists when the fields
     * below are assigned.
     */
    public Account2(ClientCore context, String accountName, int accountId, int syncStrategy,
            boolean isKeptInSync, boolean isSavingPassword, String userName, String password,
            TransportAddress endpoint, String emailAddress, String displayName, byte status,
            String isp, int type, String endpointName, long lastUpdate, int syncWindow,
            int syncLevel, boolean isEnabled, boolean isConnected, String notes) {
        this(context, accountId);
        this.accountName = accountName;
        this.notes = notes;
        port = syncStrategy;
        keptInSync = isKeptInSync;
        storingPassword = isSavingPassword;
        username = userName;
        encryptedPassword = password;
        email = emailAddress;
        this.displayName = displayName;
        this.accountStatus = status;
        this.isp = isp;
        accountType = type;
        // Repeated here because the first call ran before accountType was assigned, when
        // isImAccount() could not be true.
        connection.setStatusPending(this.isImAccount() || !UnsharedCommon.isPushEnabled());
        this.endpointName = endpointName;
        this.lastUpdate = lastUpdate;
        this.syncWindow = syncWindow;
        this.syncLevel = syncLevel;
        // the enabled column is used to store whether the account is
        // logged in
        enabled = isEnabled;

        connection.setEndpoint(endpoint);
        // The cast keeps only the low 8 bits of the id, so ids above 127 wrap; for example 300
        // becomes 44.
        connection.setAccount((byte)accountId);
        // New accounts always start offline; setEndpointStatus and login bring them up later.
        connection.setState(EndpointStatus.OFFLINE);

        // look up native account
        nativeAccount = getNativeAccount();
    }

    @Override
    public String toString() {
        return "[Z7Account][" + accountName + " id:" + accountId +"]";
    }
	
	/**
	 * Appends to the caller's list and returns that same list, so passing a non-empty list leaves
	 * earlier entries in place; init2 calls it only when serviceList is empty.
	 */
	public List getAvailableServices(List list){
		for (int i = 0; i < knownServices.length; i++) {
			short id = knownServices[i];

            if (isServiceSupported(id)) {
                list.add(id);
            }
		}
		return list;
	}
	
	/**
	 * Fixed slot order 261, 256, 258, 257; a service with no stored state gives -1 in its slot.
	 */
	public byte[] getServiceStates() {
        byte[] retVal = new byte[4];

		ServiceState state = (ServiceState)serviceStates.get((short) 261);
		retVal[0] = state == null ? -1 : state.getValue();
		
		state = (ServiceState)serviceStates.get((short) 256);
		retVal[1] = state == null ? -1 : state.getValue();
		
		state = (ServiceState)serviceStates.get((short) 258);
        retVal[2] = state == null ? -1 : state.getValue();

		state = (ServiceState)serviceStates.get((short) 257);
        retVal[3] = state == null ? -1 : state.getValue();
		return retVal;
	}

	/**
	 * @return the endpoint connection state of this account
	 */
    public EndpointState getConnection() {
        return connection;
    }

	/**
	 * Sends logout status unless the account is EXPIRED and connect is false; setAccountStatus
	 * uses the false form on every account, so expired accounts skip it.
	 */
	public void refreshConnection(boolean connect) {
		if (connect || !isExpired()) {
            connection.sendLogoutStatus();
        }
	}
	
    private boolean isExpired() {
        return accountStatus == 6;
    }
	
	public void setEnabled(boolean enabled, boolean changeClientPrefs) {
		if (!enabled) {
            setEndpointStatus((byte) 2);
        } else {
            setEndpointStatus((byte) 1);
        }
	}

    /**
     * Initiates the sending of all pending transmissions and attachments for this account.
     */
    private void sendPendingTransmissions() {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account", "Sending pending TXs and attachments for "
                    + accountName);
        }
        // The notified flag only adds a profile update; pending changes are still sent for every
        // task below.
        boolean smsAccount = isNotified();
        if (smsAccount) {
            serviceEvents.submitDefaultProfileUpdate(this);
        }
        // Each non-null task's session is handed to the scheduler rather than sent inline.
        for (Iterator i = getActiveServiceTasks().iterator(); i.hasNext();) {
            SyncCallback task = (SyncCallback)i.next();
            if (task != null) { // defer execution to transmissions runnable
                serviceEvents.submitSendPendingChanges(this, (MailSyncServiceInfo)task.getSession(),
                        false);
            }
        }

    }

    /**
     * Any value is accepted; only 1 and 2 get transition logging, and only 1 can trigger sending
     * pending transmissions.
     */
    public void setEndpointStatus(byte status) {
        /*
         * If IM/Feed/Ping we don't want to silence the account.
         */
        if (status == 2
                && this.context.getConnectionController().isConnected()
                && (isImAccount() || isFeedAccount() || isPingAccount())) {
            // This branch only logs; the status is still changed below.
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger
                .log(Level.SEVERE, "Z7Account",
                        "should not silence IM/Feed/Ping "
                                + "endpoint if connection is up " + this);
            }
        }

        // Setting the status it already has does nothing, so no callback is posted and nothing is
        // sent.
        if (endpointStatus != status) {
            byte prevStatus = endpointStatus;

            endpointStatus = status;
            if (endpointStatus == 1
                    && (prevStatus == 2 || prevStatus == 0)) {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7Account", "Endpoint corresponding to account "
                            + accountName + " is up, account status " + stateName(accountStatus));
                }
            } else if (endpointStatus == 2
                    && (prevStatus == 1 || prevStatus == 0)) {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7Account", "Endpoint corresponding to account "
                            + accountName + " is down");
                }

            }
            // Pending work is flushed only when the endpoint comes up while the account is
            // LOGGED_IN (3); for example 2 to 1 with accountStatus 3 sends, but 2 to 1 with
            // accountStatus 2 does not.
            if (status == 1
                    && accountStatus == 3) {
                sendPendingTransmissions();
            }
            CallbackDispatcher.postCallbackWithArg(CallbackType2.Z7_NOTIFY_ENDPOINT_STATUS_CHANGED, accountId);
        }
    }
	
	/**
	 * The field is assigned before listeners are told, so callbacks already see the new value
	 * through accountStatus.
	 */
	public void setAccountStatus(byte status){
		byte prevStatus = accountStatus;
        accountStatus = status;

        // Status 4 (REQUIRES_RELOGIN per stateName) notifies even when unchanged, so repeated
        // relogin requests reach listeners each time.
        if (prevStatus != status || status == 4) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7Account", "account status changed "
                        + stateName(status) + " prev:" + prevStatus);
            }
            CallbackDispatcher.getInstance().accountStatusChanged(this, status,
                    prevStatus);

            CallbackDispatcher.postCallbackWithArg(CallbackType2.Z7_NOTIFY_ACCOUNT_STATUS_CHANGED, accountId);

            // Becoming LOGGED_IN while the endpoint is up flushes pending work; becoming EXPIRED
            // instead refreshes the connection of every stored account, and
            // refreshConnection(false) skips the ones that are themselves expired.
            if (endpointStatus == 1
                    && accountStatus == 3) {
                sendPendingTransmissions();
            } else if (isExpired()) {
                for (Account2 acc : (Collection<Account2>) context.getAccountStore().getAccounts()) {
                    acc.refreshConnection(false);
                }
            }
            // Leaving EXPIRED posts message code 43 to the dispatcher's handler.
            if (prevStatus == 6) {
                Message m = Message.obtain(CallbackDispatcher.getInstance().getHandler(), 43);

                m.sendToTarget();
            }

            Intent intent = new Intent("com.pelvitec.Z7.ACCOUNT_STATUS_UPDATED");
            intent.putExtra("account_id", accountId);
            intent.putExtra("account_status", status);
            CallbackDispatcher.broadcastEvent(intent);
        }
    }

    /**
     * The sync adapter is released first so its handler registration for the old endpoint is
     * cleared; refreshSyncState then recreates it through getSyncAdapter() against the new
     * endpoint.
     */
    public void updateSettings(TransportAddress endpoint) {
        releaseSyncAdapter();

        connection.setEndpoint(endpoint);
        refreshSyncState();
    }
	
	/**
	 * Only feed and ping accounts change their connection here; other account types are left as
	 * they are.
	 */
	public void updateNetworkNeeds() {
	    if (isFeedAccount()) {
		    // A feed account counts as expired when service 282 has a state and that state is 4;
		    // for example, state 4 with feeds present still disconnects.
		    boolean isExpired = isServiceAvailable((short) 282) && isServiceRelogin((short) 282);
		    boolean hasFeeds = FeedDataStore.hasAnyFeeds();

		    boolean needsConnection = setNeedsConnection(!isExpired && hasFeeds);

		    if (Z7Logger.isLoggable(Level.INFO)) {
		        Z7Logger.log(Level.INFO, "Z7Account", "[Feed]  Needs Connection: " + needsConnection);
		    }
		} else if (isPingAccount()) {
		    boolean needsConnection = setNeedsConnection(PingTracker.hasRegistrations());

		    if (Z7Logger.isLoggable(Level.INFO)) {
		        Z7Logger.log(Level.INFO, "Z7Account", "[Ping]  Needs Connection: " + needsConnection);
		    }
		}
	}
	
	/**
	 * Connects or disconnects according to the flag and returns that same flag, so callers can log
	 * the decision.
	 */
	public boolean setNeedsConnection(boolean needed) {
	    if (needed) {
            connection.connect();
        } else {
            connection.disconnect(true);
        }
	    return needed;
	}

	/**
	 * Must run before activateServices, getServiceConnector or isSyncCompleted, which all use
	 * serviceHandler; repeated calls do nothing because of handlerCreated.
	 */
	public void openServiceHandler(){
        if (!handlerCreated) {
            serviceHandler = newServiceHandler(context, connection.getEndpoint());
            TransportStreamFactory streamFactory = connection.getSender();
            serviceHandler.connect((String) null, streamFactory);

            // tell the handler it's settings are up
            serviceHandler.setTransport(this);

            // The router is registered as the global handler for service 255 under the account id
            // cut to a byte.
            streamFactory.setGlobalHandler((byte) accountId, (short) 255, serviceHandler);

            handlerCreated = true;
        }
    
	}
	
	/**
	 * Overridable factory; setTransport is called here and again by openServiceHandler.
	 */
	protected MessageRouter newServiceHandler(ClientCore context,
	        TransportAddress endpoint) {
	    MessageRouter settingsManager = new MessageRouter(context, this, endpoint);
        settingsManager.setTransport(this);
        return settingsManager;
    }
	
	/**
	 * True only after openServiceHandler has run and init2 has created a data store that reports
	 * itself initialized.
	 */
	public boolean isReady() {
	    return handlerCreated && dataStore != null && dataStore.initialized;
	}
	
	/**
	 * Does nothing when a task already exists or the store is missing or not persistent, so
	 * startService can return null for such services.
	 */
	private void loadService(short serviceId){
		//if service is already loaded
		if(serviceTasks.containsKey((short)serviceId)){
			return;
		}
		StoreTask dataStore = this.dataStore.findSyncStore(serviceId);
	    if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account", "DataStore:" + dataStore);
        }

        // Skip loading services that are not persistent.
        if ((dataStore == null) || !dataStore.isPersistent()) {
            return;
        }

        // A persistent store is assumed to be a SyncMapDataStore; it is passed both as the
        // session's store and as its map.
        SyncMapDataStore store = (SyncMapDataStore)dataStore;
        
        MailSyncServiceInfo session = new MailSyncServiceInfo(
                context.getAccountStore(), this.connection.getSender(),
                connection.getEndpoint(),
                this, serviceId,
                null, // override connection
                store,
                store, SyncFlags.MODE_NORMAL);
        SyncContentHandlerImpl task = newServiceTask(serviceId, store, session, new PersistentOperation(
                this.dataStore, new ChangeMerger(), serviceId));
        serviceTasks.put((short)serviceId, task);
	}
	
	/**
	 * Expects Integer folder ids mapped to Boolean flags; each entry causes its own provider
	 * update.
	 */
	public void updateKeptInSyncFlags(Map keptInSyncState) {
        for (Iterator i = keptInSyncState.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            Integer folderId = (Integer)entry.getKey();
            Boolean keptInSync = (Boolean)entry.getValue();
            writeKeptInSync(folderId, keptInSync);
        }     
    }

	private void writeKeptInSync(Integer folderId, Boolean keptInSync) {
	    ContentValues values = new ContentValues(1);
	    values.put("kept_in_sync", keptInSync);
	    ContentResolver cr = context.getContext().getContentResolver();
	    // Limits the update to the folder row that belongs to this account; both ids are
	    // concatenated into the selection rather than bound as arguments.
	    cr.update(FoldersContract.CONTENT_URI, values, "account_id="
                + accountId + " AND _id=" + folderId, null);
    }
	
	/**
	 * Creates the service task for a loaded data store.
	 */
	protected SyncContentHandlerImpl newServiceTask(short serviceId, SyncMapDataStore dataStore,
			SyncSession session, TxLogManager metaData) {
		return new SyncContentHandlerImpl(context, serviceEvents, SyncFlags.MODE_NORMAL, null, dataStore, session, metaData, true);
	}
	
	/**
	 * Drops only the task entry; the store itself must be removed separately, as setRange does for
	 * disabled services.
	 */
	public void removeService(short contentId){
		serviceTasks.remove(contentId);
	}

    /**
     * Requires openServiceHandler to have run. Pending router settings are cleared and the current
     * ones sent before any activation is requested, and all activations are then committed with
     * one settings sync.
     */
    public void activateServices(List newServices) {
        serviceHandler.clearPending();
        serviceHandler.sendCurrent();

        for (Iterator i = newServices.iterator(); i.hasNext();) {
            short service = ((Short) i.next()).shortValue();
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7Account", "ACTIVATING SERVICE:"
                        + TransportStreamFactory.describeService(service));
            }
            // An id whose state is already 1 is only logged, so no duplicate pending request is
            // created.
            if(isServiceActive(service)){
                if (Z7Logger.isLoggable(Level.WARNING)){
                    Z7Logger.log(Level.WARNING, "Z7Account", service + " was already activated.");
                }
            } else {
                activateService(service, false);
            }
        }
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account", "Committing service activations");
        }

        Vector l = new Vector();
        l.addElement(getServiceHandler());
        serviceEvents.submitSettingSync(l);
        
    }

	/**
	 * Silently returns before the router exists. Ids in the first case group need no preparation;
	 * 258 first writes a value into its router context; any other id is logged and left without a
	 * state request.
	 */
	public void activateService(short service, boolean sync) {
        if (serviceHandler == null) {
            return;
        }
		if(Z7Logger.isLoggable(Level.INFO)){
		    Z7Logger.log(Level.INFO, "Z7Account", "ACTIVATING service "
		            + TransportStreamFactory.describeService(service) + " for account "
		            + accountId);
		}
        
        switch (service) {
        case 256:
        case 257:
        case 261:
        case 281:
        case 282:
        case 283:
        case 284: {
            break;
        }
        case 258: {
            SettingsOperations config = serviceHandler.getContext((short) 258);
            config.write(0, 4, true, false);
            break;
        }
        default: {
            if (Z7Logger.isLoggable(Level.FINE)){
                Z7Logger.log(Level.FINE, "Z7Account", "FAILED Attempting to activate unsupported service content id="+
                        service + " supported=[261,256]");
            }
            return;
        }
        }
        applyServiceState(service, (byte) 1, sync);
    }
	
	/**
	 * Reverts the task's config when there is one, then requests state 0 through the router.
	 */
	public void deactivateService(short contentId, boolean sync){
		SyncCallback task = this.getServiceTask(contentId);
		//send revert-changes operation
		if(task != null && task.getConfig() != null){
			task.getConfig().refresh();
		}
		this.applyServiceState(contentId, (byte) 0, sync);
	}

	/**
	 * Requests state 4, the value isServiceRelogin tests for.
	 */
	public void silenceService(short contentId, boolean sync){
	    applyServiceState(contentId, (byte) 4, sync);
	}
	
	/**
	 * Replaces any earlier data store with a new AccountDataCache, so it must precede getDataStore
	 * and isReady being true.
	 */
	public void init2(){
		if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account", "init()");
        }
		dataStore = new AccountDataCache(context, this);
		
		if(serviceList == null || serviceList.isEmpty())
			this.getAvailableServices(serviceList);
		byte state = -1;
		for (Iterator i = serviceList.iterator(); i.hasNext();) {
			short serviceId = ((Short)i.next()).shortValue();
			state = this.kindOf(serviceId);
			if (Z7Logger.isLoggable(Level.FINEST)){
			    Z7Logger.log(Level.FINEST, "Z7Account", "handling ServiceState:" + serviceId+" State:"+state);
			}
			// Services with no state (-1) or state 0 are not started, and 261 and 281 are never
			// started here even when active.
			if(state != -1 && state != 0){
			    switch (serviceId) {
			    case 256:
			    case 257:
			    case 258:
			    case 282:
			    case 283:
			    case 284: {
			        this.startService(serviceId);
			        break;
			    }
			    }
			}
		}
	}
	
	/**
	 * in case the externals have changed, inform the client of this.
	 */
	public void pushServiceStates(){
		byte state = -1;
		String tag = null;
		for (Iterator i = serviceList.iterator(); i.hasNext();) {
			short serviceId = ((Short)i.next()).shortValue();
			state = this.kindOf(serviceId);
			//if the account is IM, just dont update external states
			tag = this.getAuthenticatorType();
			if(tag != "com.pelvitec.Z7.im" && tag != "com.pelvitec.Z7" && this.getNativeAccount() != null){
	    		this.updateServiceExternal(serviceId, (short)state);
			}
		}
	}
	
	/**
	 * <p> Lazy loading on the data store.</p>
	 */
	public AccountDataCache getDataStore() {
		if(dataStore == null){
       		if (Z7Logger.isLoggable(Level.WARNING)){
       		    Z7Logger.log(Level.WARNING, "Z7Account", "Account hasn't been initialized");
       		}
       		return null;
       	} else if (!dataStore.initialized){
       		dataStore.startAll();
       	}
		return dataStore;
	}
	
	/**
	 * Account types 0, 1, 2, 3 and 8 count as email; 5, 6 and 7 are tested by the IM, ping and
	 * feed checks below.
	 */
	public final boolean isEmailAccount(){
	    return this.accountType == 1
				|| accountType == 2
 			    || accountType == 3 || accountType == 8
 			    || accountType == 0;
	}
	
	public final boolean isImAccount(){
	    return this.accountType == 5;
	}
	
	public final boolean isFeedAccount(){
        return this.accountType == 7;
    }
	
	public final boolean isPingAccount(){
        return this.accountType == 6;
    }

    @Override
    public boolean equals(Object other) {
        return (this == other)
                || (other instanceof Account2 && ((Account2) other).accountId == this.accountId);
    }
	
	/**
	 * Requires openServiceHandler to have run; before that serviceHandler is null.
	 */
	public SettingsOperations getServiceConnector(short serviceId) {
        return serviceHandler.getContext(serviceId);
    }

    public MessageRouter getServiceHandler() {
        return serviceHandler;
    }
	
	/**
	 * A live view of the task map, so later loads or removals show through it.
	 */
	public Set getActiveServiceIds(){
		return this.serviceTasks.keySet();
	}
	
	public Collection getActiveServiceTasks(){
		return this.serviceTasks.values();
	}

	public SyncCallback getServiceTask(short serviceId) {
		return (SyncCallback) this.serviceTasks.get(serviceId);
	}
	
	/**
	 * Returns the pending-request map, not the confirmed states.
	 */
	public HashMap getServiceStateMap() {
        return pendingStates;
    }


    //
	// SettingsAccessor interface
    //
	@Override
	public ResultCode loadAll(List settingsSet) {
		ServiceState state = null;
		for(Iterator i = serviceList.iterator(); i.hasNext();){
			short serviceId = ((Short)i.next()).shortValue();
			state = (ServiceState)serviceStates.get(serviceId);
			if(state == null)
				state = new ServiceState(serviceId, (byte) 0);
			settingsSet.add(state);
		}
		return ResultCode.OK;
	}
	
	@Override
	public byte kindOf(short serviceId) {
		ServiceState state = (ServiceState)serviceStates.get((short)serviceId);
        return state == null ? -1 : state.getValue();
    }
	
	public boolean isServiceActive(short serviceId) {
        return kindOf(serviceId) == 1;
    }
	
	public boolean isServiceRelogin(short serviceId) {
        return kindOf(serviceId) == 4;
    }

    public boolean isServiceAvailable(short serviceId) {
        return kindOf(serviceId) != -1;
    }

    /**
     * Calendar (257) states are dropped unless calendar sync is supported, and 284 is always
     * stored as 1 whatever value is passed.
     */
    private void storeServiceState(short serviceId, short state){
        boolean serviceCalendar = serviceId == 257;
        if (!serviceCalendar || CalendarSyncDataStore.isCalendarSyncSupported()) {
            if (serviceId == 284) {
                state = 1;
            }

            // calendar and contacts need an authenticator of this account's type
            if (serviceCalendar || serviceId == 258) {
                AuthenticatorDescription[] array = AccountManager.get(Z7App.getInstance())
                        .getAuthenticatorTypes();
                String authType = getAuthenticatorType();
                boolean good = false;
                for (AuthenticatorDescription authenticator : array) {
                    if (authenticator.type.equals(authType)) {
                        good = true;
                        break;
                    }
                }
                if (!good) {
                    return;
                }
            }

            // An existing ServiceState is updated in place, so anyone holding it sees the new
            // value.
            ServiceState serviceState = (ServiceState) serviceStates.get(serviceId);
            if (serviceState == null) {
                serviceState = new ServiceState(serviceId, (byte) state);
                serviceStates.put(serviceId, serviceState);
            } else {
                serviceState.setValue((byte) state);
            }
        }
    }

    /**
     * Maps service state -1 to "not syncable" (0) and states 0 to 4 to syncable (1); any other
     * value leaves syncable_state at -1. Only state 1 turns automatic sync on.
     */
    public void updateServiceExternal(short serviceId, short state) {
        int syncable_state = -1;
        String resp = null;

        switch (state) {
        case -1:
            syncable_state = 0;
            break;
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            syncable_state = 1;
            break;
        }
        // updated the sync settings here

        resp = context.getContext().getResources().getString(R.string.account_authenticators);
        if (CommonUtils.isNullOrEmpty(resp)) {
            if (!CommonUtils.isNullOrEmpty(email)) {
                Bundle data = new Bundle();
                data.putString("username", username);
                data.putString("email", email);
                data.putInt("account_id", accountId);
                data.putString("isp", isp);
                data.putInt("content_id", serviceId);
                data.putBoolean("is_sync_automatically", state == 1);
                data.putInt("is_syncable", syncable_state);
                CallbackDispatcher.getInstance().sendMessageWithArgs(
                        CallbackType2.Z7_CALLBACK_UPDATE_SYNC_ADAPTER_SETTINGS.getCode(), accountId, 0, data);
            }
            return;
        }

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7Account", "setServiceStateExternal " + serviceId + " -> "
                    + state + "/" + syncable_state);
        }

        // Only services 256, 257 and 258 have an authority to update; other ids are ignored.
        Account account = getNativeAccount();
        if (account != null) {
            switch (serviceId) {
            case 256:
                ContentResolver.setSyncAutomatically(account, "com.pelvitec.provider.email",
                        state == 1);
                ContentResolver.setIsSyncable(account, "com.pelvitec.provider.email", syncable_state);
                break;
            case 257:
                ContentResolver.setSyncAutomatically(account, CalendarSyncDataStore.AUTHORITY,
                        state == 1);
                ContentResolver.setIsSyncable(account, CalendarSyncDataStore.AUTHORITY, syncable_state);
                break;
            case 258:
                ContentResolver.setSyncAutomatically(account, "com.android.contacts",
                        state == 1);
                ContentResolver.setIsSyncable(account, "com.android.contacts", syncable_state);
                break;
            }
        }
    }

    /**
     * Returns true whenever the address is non-empty and differs, even if native registration
     * below fails; non-email accounts only change the field.
     */
    public boolean setEmail2(String emailAddress){
        String previousEmail = this.email;
        if(!CommonUtils.isNullOrEmpty(emailAddress) && !emailAddress.equals(previousEmail)){
            this.email = emailAddress;
            if(isEmailAccount()){
                try{
                    AccountManager am = AccountManager.get(Z7App.getInstance());
                    // Cleared so that addNativeAccount can store the account created for the new
                    // address.
                    nativeAccount = null; // clear the previous
                                        // email
                    Account2.addNativeAccount(am, this);
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "Z7Account", "added external account:" + nativeAccount);
                    }

                    // Every listed service's current state is pushed again so the new native
                    // account gets the same sync flags.
                    byte state = -1;
                    for (Iterator i = serviceList.iterator(); i.hasNext();) {
                        short serviceId = ((Short) i.next()).shortValue();
                        state = this.kindOf(serviceId);
                        updateServiceExternal(serviceId, (short)state);
                    }
                }catch(Exception e){
                    if(Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.logThrown(Level.SEVERE, "Z7Account", "setEmail(). ", e);
                }
            }
            return true;
        }
        if(Z7Logger.isLoggable(Level.WARNING)){
            Z7Logger.log(Level.WARNING, "Z7Account", "No action for setEmail:"+emailAddress);
        }
        return false;
    }

    /**
     * Does nothing for non-email accounts. With a non-empty authenticators resource it adds an
     * AccountManager account named by the email address, but only when an authenticator of the
     * matching type is installed; otherwise it asks the client through a callback to add the
     * account.
     */
    public static void addNativeAccount(AccountManager am, Account2 acc) {
        boolean added = false;
        if (acc.isEmailAccount()) {
            if (!CommonUtils.isNullOrEmpty(acc.context.getContext().getResources().getString(
                    R.string.account_authenticators))) {
                Account account = new Account(acc.email, acc.getAuthenticatorType());
                Bundle userData = new Bundle();
                // The internal id stored here is what getNativeAccount later matches against
                // accountId.
                userData.putString("account_internal_id", String.valueOf(acc.accountId));
                userData.putString("account_isp", acc.isp);
                AuthenticatorDescription[] authTypes = am.getAuthenticatorTypes();
                for (AuthenticatorDescription authDesc : authTypes) {
                    if (authDesc.type.equals(account.type)) {
                        // The account is added with an empty password; on success the state push
                        // needs nativeAccount to be set first.
                        added = am.addAccountExplicitly(account, "", userData);
                        if (added) {
                            acc.nativeAccount = account;
                            acc.pushServiceStates();
                        }
                        break;
                    }
                }
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7Account", account + (added ? "" : " not")
                            + " added to manager");
                }
            } else {
                Bundle data = new Bundle();
                data.putString("username", acc.username);
                data.putString("email", acc.email);
                data.putInt("account_id", acc.accountId);
                data.putString("isp", acc.isp);
                data.putBoolean("is_email_scope", acc.isEmailAccount());
                CallbackDispatcher.getInstance().sendMessageWithArgs(
                        CallbackType2.Z7_CALLBACK_ADD_ACCOUNT_EXTERNALLY.getCode(), acc.accountId, 0, data);
            }
        }
    }

    /**
     * Reads the external auto-sync toggle for 258 and 257 and reconciles it with the stored state,
     * turning user changes into activation requests.
     */
    public void syncServiceStates() {
        int serviceId;
        short state;

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7Account", "updateServiceStateExternal " + accountName);
        }

        for (int i = 0; i < SYNC_SERVICE_IDS.length; i++) {
            state = -1;
            serviceId = SYNC_SERVICE_IDS[i];

            if (isServiceAvailable((short) serviceId)) {
                // Gives 1 or 0 from the auto-sync flag, or 0 when there is no native account.
                state = readSyncSetting(serviceId);

                // For example, with pending 0 for 258 and the user turning contacts sync on, state
                // 1 differs and is queued; when the server later confirms 0, setRange sees queued
                // 1 and re-applies 1.
                Byte pending = (Byte) pendingStates.get((short) serviceId);
                Byte queued = (Byte) queuedStates.get((short) serviceId);

                // If we've requested a change to the service state, the
                // external settings must stay the same until the
                // notifications have been handled.
                if (pending != null) {
                    // A match only clears the queued value; the pending entry stays until setRange
                    // removes it.
                    if (state == pending.shortValue()) {
                        // The service state changed as was expected.
                        queuedStates.remove((short) serviceId);
                    } else {
                        // The service state differs from the pending
                        // state; queue the external one.
                        state = (state != 1) ? (short) 4 : state;
                        // Any external value other than 1 is queued as 4, so an external "off"
                        // becomes a silence request rather than a deactivation.
                        queuedStates.put((short) serviceId, (byte) state);
                    }

                    continue;
                }
                // If the service state has changed externally, send notification
                // to the monitoring service.
                else {
                    // Acts only when the external on/off differs from whether the stored state is
                    // exactly 1.
                    if ((state == 1) != isServiceActive((short) serviceId)) {
                        if (Z7Logger.isLoggable(Level.FINEST)) {
                            Z7Logger.log(Level.FINEST, "Z7Account",
                                    "updateServiceStateExternal for " + serviceId
                                            + " to " + state + "(act:" + pending + " pnd:"
                                            + queued + ")");
                        }
                        // External "on" requests state 1 and external "off" requests state 4,
                        // never 0.
                        state = (state == 1) ? (short) 1 : (short) 4;
                        // For msn accounts that store the password, contact sync is switched off
                        // and a relogin is requested instead. This applies only when nativeAccount
                        // is set.
                        if (storingPassword && nativeAccount != null
                                && "com.pelvitec.Z7.msn".equals(nativeAccount.type)) {
                            ContentResolver.setSyncAutomatically(nativeAccount,
                                    "com.android.contacts", false);
                            Intent loginIntent = new Intent(
                                    "intent.seven.action.RELOGIN_ACCOUNT");
                            loginIntent.putExtra("account_id", accountId);
                            loginIntent.putExtra("username", username);
                            loginIntent.putExtra("storing_pwd", true);

                            CallbackDispatcher.broadcastEvent(loginIntent);
                        } else {
                            // Recorded as pending before the activation is submitted, so a second
                            // run in between takes the pending branch instead of submitting again.
                            pendingStates.put((short) serviceId, (byte) state);
                            serviceEvents.submitActivateService(this,
                                    (short) serviceId, state, true);
                        }
                    } else {
                        if (Z7Logger.isLoggable(Level.FINEST)) {
                            Z7Logger.log(Level.FINEST, "Z7Account", "skipping "
                                    + serviceId + " - state already " + state);
                        }

                    }
                }
            } else {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7Account", "skipping " + serviceId
                            + " - not available");
                }

            }
        }
    }

    /**
     * Gives the sync authority for 256, 257 and 258, and null for any other id.
     */
    public static String getAuthority(int contentId) {
        String authority = null;
        switch (contentId) {
        case 256:
            authority = "com.pelvitec.provider.email";
            break;
        case 257:
            authority = CalendarSyncDataStore.AUTHORITY;
            break;
        case 258:
            authority = "com.android.contacts";
            break;
        }

        return authority;
    }

    /**
     * Returns 0 when there is no native account, 1 or 0 from the auto-sync flag for 256 to 258,
     * and -1 for any other id.
     */
    public short readSyncSetting(int contentId) {
        short state = -1;
        if (nativeAccount == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7Account",
                        "Account email address is not initialized!");
            }
            return 0;
        }
        switch (contentId) {
            case 256:
            case 257:
            case 258:
                state = (short) (ContentResolver.getSyncAutomatically(nativeAccount,
                        getAuthority(contentId)) ? 1 : 0);
                break;
        }

        return state;
    }
   
   /**
    * Checks membership in serviceList; the short argument is boxed to a Short, which matches the
    * stored entries.
    */
   public boolean supportsService(short serviceId){
	   return this.serviceList.contains(serviceId);
   }
   
    /**
     * For email accounts every service except 257 and 258 is supported; 258 needs an authenticator
     * of this account's type, and 257 needs that plus calendar sync support. IM accounts support
     * only 283, and all other account types accept any id.
     */
    public boolean isServiceSupported(short serviceId) {
        if (this.isEmailAccount()) {
            boolean needsCalendarAuthenticator = serviceId == 257;
            return
                    serviceId != 258 && !needsCalendarAuthenticator
                            // contacts and calendar need an authenticator
                            || CommonUtils.hasAuthenticatorType(getAuthenticatorType(),
                                    AccountManager.get(Z7App.getInstance()).getAuthenticatorTypes())
                                && (!needsCalendarAuthenticator || CalendarSyncDataStore
                                        .isCalendarSyncSupported());
        } else if (isImAccount()) {
            switch (serviceId) {
            case 283:
                return true;
            }
            return false;
        }
        return true;
    }

	/**
	 * Records the request as pending before asking the router, so setRange can remove it when the
	 * change is confirmed.
	 */
	private void applyServiceState(short serviceId, byte state, boolean sync) {
        assert serviceHandler != null;

        pendingStates.put(serviceId, state);
        ResultCode lastResult = serviceHandler.setServiceState(serviceId, state);

        // if the change failed, the external state is set back to the
        // current one.
        if (sync && ResultCode.isFailure(lastResult)) {
            pendingStates.remove(serviceId);
            short actualState = (short)kindOf(serviceId);
            updateServiceExternal(serviceId, actualState);

            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7Account",
                        "requestServiceStateChange failed to change to "
                        + state + ". setting external state back to " +
                        actualState);
            }
        }
    }

    @Override
    public ResultCode setRange(short serviceId, short state) {
        byte stateByte = (byte)state;
        if(Z7Logger.isLoggable(Level.INFO)){
            Z7Logger.log(Level.INFO, "Z7Account", "Setting service state of " + TransportStreamFactory.describeService(serviceId) + " from " +
                    kindOf(serviceId) + " to " + stateByte);
        }

        if (!supportsService(serviceId)) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7Account",
                        "Trying to set service state for UNSUPPORTED service "
                                + TransportStreamFactory.describeService(serviceId));
            }
            return ResultCode.UNSUPPORTED;
        } else {
            Byte pendingServiceState = (Byte) pendingStates.remove(serviceId);
            Byte queuedServiceState = (Byte) queuedStates.remove(serviceId);
            // A queued external value that differs wins: it is re-requested from the router and
            // this change is refused without being stored.
            if (queuedServiceState != null && queuedServiceState.byteValue() != stateByte) {
                // This state change should be ignored. Queued state from sync
                // takes precedence.
                applyServiceState(serviceId, queuedServiceState.byteValue(), true);
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7Account",  "Setting service state of " +
                            TransportStreamFactory.describeService(serviceId) + " failed. " +
                            queuedServiceState);
                }
                return ResultCode.REJECTED;
            } else {
                AccountCache accountStore = context.getAccountStore();
                byte oldState = kindOf(serviceId);
                // The old state is read before storing, so the transitions below compare against
                // the earlier value.
                storeServiceState(serviceId, stateByte);
                updateServiceExternal(serviceId, stateByte);

                Intent broadcast = new Intent("com.pelvitec.Z7.SERVICE_STATE_CHANGE");
                broadcast.putExtra("service_id", (int)serviceId);
                broadcast.putExtra("service_state", stateByte);
                CallbackDispatcher.broadcastEvent(broadcast);
                CallbackDispatcher.postCallbackWithArgs(CallbackType2.Z7_CALLBACK_SERVICE_STATE_CHANGED, serviceId,
                        stateByte, Integer.valueOf(accountId));

                // Disabling deletes the ServiceInfo row and the cached count. Activating inserts a
                // fresh row with count 0, except when coming from 4, where the row was never
                // deleted.
                if (oldState != stateByte) {
                    if (stateByte == 0) {
                        int rows = Z7App.getInstance().getContentResolver().delete(
                                ServiceInfoContract.CONTENT_URI,
                                "account_id=" + accountId + " AND content_id=" + serviceId, null);

                        if (Z7Logger.isLoggable(Level.FINEST)) {
                            Z7Logger.log(Level.FINEST, "Z7Account", "disableService " + serviceId
                                    + ", db removed records:" + rows);
                        }
                        dataStoreCounts.remove(Integer.valueOf(serviceId));
                    } else if (stateByte == 1 && oldState != 4) {
                        // Not a DELETE, is a re-ACTIVATE, so add a ServiceInfo row.
                        try {
                            ContentValues values2 = new ContentValues();
                            values2.put("account_id", Integer.valueOf(accountId));
                            values2.put("content_id", Short.valueOf(serviceId));
                            values2.put("datastore_count", Integer.valueOf(0));
                            Uri uri2 = Z7App.getInstance().getContentResolver().insert(
                                    ServiceInfoContract.CONTENT_URI, values2);
                            dataStoreCounts.put((int) serviceId, 0);
                            if (Z7Logger.isLoggable(Level.FINEST)) {
                                Z7Logger.log(Level.FINEST, "Z7Account", "ServiceInfo added " + uri2);
                            }
                        } catch (Exception e) {
                            if (Z7Logger.isLoggable(Level.SEVERE)) {
                                Z7Logger.logThrown(Level.SEVERE, "Z7Account", "todo - ", e);
                            }
                        }
                    }
                }
                // For example, 0 or -1 to 1 is a fresh activation; 4 to 1 counts only when no task
                // is loaded, as after an app restart.
                boolean afterCreate = stateByte == 1
                        && (oldState == 0 || oldState == -1
                        // the serviceTask is not stored: ie, account app restart
                                || !serviceTasks.containsKey(serviceId));

                switch (serviceId) {
                    case 258: {
                        // Contact settings need the native account's name and type, so without it
                        // they are skipped.
                        if (nativeAccount == null) {
                            if (Z7Logger.isLoggable(Level.WARNING)) {
                                Z7Logger.log(Level.WARNING, "Z7Account",
                                        "Account email address is not initialized!");
                            }
                            break;
                        }

                        ContentValues values = new ContentValues();
                        values.put(android.provider.ContactsContract.Settings.ACCOUNT_NAME,
                                nativeAccount.name);
                        values
                                .put(android.provider.ContactsContract.Settings.ACCOUNT_TYPE,
                                        nativeAccount.type);
                        values.put(android.provider.ContactsContract.Settings.UNGROUPED_VISIBLE,
                                Integer.valueOf(1));
                        // Asks the contacts provider to show ungrouped contacts and to sync only
                        // while the state is 1.
                        values.put(android.provider.ContactsContract.Settings.SHOULD_SYNC,
                                Integer.valueOf(stateByte == 1 ? 1 : 0));

                        try {
                            Z7App.getInstance().getContentResolver().insert(
                                    ContactsContract.Settings.CONTENT_URI,
                                    values);
                        } catch (Exception e) {
                            if (Z7Logger.isLoggable(Level.WARNING)) {
                                Z7Logger
                                        .logThrown(
                                                Level.WARNING,
                                                "Z7Account",
                                                "Failed to insert setting telling to show ungrouped contacts",
                                                e);
                            }
                        }

                        // Activating 258 also stages a value on its router context and submits it
                        // through a settings sync.
                        if (stateByte == 1) {
                            getServiceConnector((short) 258).stage(
                                    0, 4, Boolean.valueOf(false),
                                    false);

                            Vector l = new Vector();
                            l.add(getServiceConnector((short) 258));
                            serviceEvents.submitSettingSync(l);
                        }

                        break;
                    }
                }

                if (afterCreate) {
                    switch (serviceId) {
                        // The calendar store can be initialized only if a task is already loaded;
                        // in the restart case no task exists yet and this is skipped.
                        case 257: {
                            SyncCallback task = getServiceTask((short) 257);
                            if (task != null) {
                                CalendarSyncDataStore calendarStore = (CalendarSyncDataStore) task.getMetadata();
                                if (calendarStore != null) {
                                    calendarStore.initialize();
                                }
                            }
                            break;
                        }
                        case 258: {
                            context.getContactManager().registerAccount(this);
                            break;
                        }
                    }

                    switch (serviceId) {
                        case 256:
                        case 257:
                        case 258:
                        case 282:
                        case 283:
                        case 284: {
                            startService(serviceId);
                            break;
                        }
                    }

                    switch (serviceId) {
                        // Assumes the store for 283 is a ClientInstantMessagingService; it runs
                        // after startService so the store exists.
                        case 283: {
                            ClientInstantMessagingService imDataStore = (ClientInstantMessagingService) dataStore
                                    .getStore(serviceId);
                            imDataStore.updatePresence(1, "", 2, "", true);
                            imDataStore.setOperationMode(2);
                            break;
                        }
                    }
                }

                // Only 258 and 257 tear down their data on disable: the store map is reset, the
                // stored data deleted and the store and task removed; other services keep their
                // tasks.
                if (stateByte == 0 && (serviceId == 258 || serviceId == 257)) {
                    SyncCallback task = getServiceTask(serviceId);
                    if (task != null) {
                        SyncMapDataStore store = (SyncMapDataStore) task.getMetadata();
                        if (store != null) {
                            store.resetStore();
                        }
                    }
                    dataStore.deleteStore(serviceId, false);
                    dataStore.removeStore(serviceId);
                    removeService(serviceId);
                }

                // Leaving relogin state 4 for 1 re-enables the session of an existing task.
                if (oldState == 4 && stateByte == 1) {
                    SyncCallback task = getServiceTask(serviceId);
                    if (task != null) {
                        task.getSession().setEnabled(true);
                    }
                }

                updateNetworkNeeds();

                if (isFeedAccount()) {
                    boolean isExpired = isServiceAvailable((short) 282) && isServiceRelogin((short) 282);
                    boolean hasFeeds = FeedDataStore.hasAnyFeeds();

                    boolean needsConnection = setNeedsConnection(!isExpired && hasFeeds);

                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "Z7Account", "[Feed]  Needs Connection: " + needsConnection);
                    }
                }

                // The account is saved only after all state, rows and tasks above have been
                // updated.
                accountStore.updateAccount(this);
            }

            return ResultCode.OK;
        }
    }

    /**
     * Creates the store when init2 has set up the data store, then loads the task; returns null if
     * the store is not persistent.
     */
    public SyncContentHandlerImpl startService(short serviceId) {
        if (dataStore != null) {
            dataStore.createStore(serviceId);
        }
        loadService(serviceId);
        SyncContentHandlerImpl ret = (SyncContentHandlerImpl) serviceTasks.get(serviceId); 
        return ret;
    }

    /**
     * Resets each listed service to 0, subject to the storeServiceState rules (284 is still stored
     * as 1, and 257 or 258 may be skipped).
     */
    public void applyServiceStates(List serviceStates) {
        if (serviceStates != null) {
            for (Iterator i = serviceStates.iterator(); i.hasNext();) {
                Short serviceId = (Short) i.next();
                storeServiceState(serviceId.shortValue(), (short) 0);
            }
        }
    }

    @Override
    public ResultCode setAll(List serviceStatusList) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account",
                    "Z7ServiceSetupHandler.processServiceAdvertisement " + serviceStatusList);
        }

        ServiceState serviceStatus = null;
        Iterator i = serviceStatusList.iterator();
        while (i.hasNext()) {
            serviceStatus = (ServiceState) i.next();
            if (serviceStatus.getValue() != -1) {
                storeServiceState(serviceStatus.getKey(), (short) serviceStatus.getValue());
            }
        }

        return ResultCode.OK;
    }

    @Override
    public ResultCode clearRange(short serviceId, short state) {
        return ResultCode.OK;
    }
	
    /**
     * Created lazily on first call and recreated after releaseSyncAdapter clears it.
     */
    public synchronized TransferDispatcher getSyncAdapter() {
        if (syncAdapter == null) {
            syncAdapter = createSyncAdapter();
        }
        return syncAdapter;
    }

    /**
     * Unregisters the sync adapter so that it is freshly re-created on the next
     * getSyncAdapter() call.
     */
    private void releaseSyncAdapter() {
        if (syncAdapter != null) {
            TransportStreamFactory streamFactory = connection.getSender();
            streamFactory.setHandler((byte) accountId,
                    connection.getEndpoint(), (short) 254,
                    null);
            syncAdapter = null; // will be recreated on request
        }
    }

    /**
     * The new SyncRecord is registered as the handler for service 254 at the current endpoint
     * under the account id cut to a byte.
     */
    private TransferDispatcher createSyncAdapter() {
        TransportStreamFactory streamFactory = connection.getSender();
        byte b = (byte) accountId;
        TransportAddress endpoint = connection.getEndpoint();

        SyncRecord adapter = new SyncRecord(streamFactory, b, endpoint);
        streamFactory.setHandler((byte) accountId,
                connection.getEndpoint(), (short) 254,
                adapter);
        return adapter;
    }

    public synchronized boolean isSuspended() {
        return suspended;
    }

    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public String getDecryptedPassword() {
        return context.decryptField(encryptedPassword);
    }

    /**
     * The password is encoded with the platform default charset, encrypted with the secret-store
     * key and kept as hex text; a null password throws.
     */
    public void setEncryptedPassword(String password) {
        byte[] encryptedPassword = Crypto.encrypt(context.getSecretStore().getKey(),
                password.getBytes());
        this.encryptedPassword = TextCodec.bytesToHex(encryptedPassword);
    }

    /**
     * Checks whether data sync has completed for this account.
     * 
     * @return boolean true if initial data sync is completed
     */
    public boolean isSyncCompleted() {
        // False before the router exists; otherwise reads value (0, 0) of service context 0, which
        // must be a Boolean.
        return serviceHandler != null ? ((Boolean)getServiceConnector(
                (short) 0).getValue(0, 0, false)).booleanValue()
                : false;
    }

    /**
     * Returns true only when the mode actually changes, after sending the matching user message.
     */
    public boolean updateExclusiveMode(boolean exclusive, boolean wasExclusive, boolean persist) {
        if (exclusive != wasExclusive) {
            if (exclusive) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7Account", "Exclusive account enabled, deleting other accounts");
                }
                CallbackDispatcher.getInstance().sendSimpleMessage(R.string.exclusive_account_exclusive_enabled);
                for (Account2 other : (Collection<Account2>) context.getAccountStore().getAccounts()) {
                    if (!equals(other)) {
                    }
                }
            } else {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7Account", "Exclusive account disabled, extra accounts enabled");
                }
                CallbackDispatcher.getInstance().sendSimpleMessage(R.string.exclusive_account_exclusive_disabled);
            }
            return true;
        }
        return false;
    }

    /**
     * The account must have service 257 in state 1; when no account store is available it is still
     * treated as primary.
     */
    public final boolean isPrimaryAccount() {
        // the account needs an active service 257
        if (kindOf((short) 257) != 1) {
            return false;
        }

        // DB really has the account
        AccountCache accountCache = context.getAccountStore();
        return accountCache == null || accountCache.getAccount(accountId) != null;
    }

    /**
     * Sets the dataStore index to -1.
     */
    public void clearDataStoreIndex() {
        if (dataStore != null) {
            dataStore.applyServerState(-1);
        }
    }
    
    public void setDataStoreIndex(int index){
    	if(dataStore != null){
    		dataStore.applyServerState(index);
    	}
    }

    /**
     * Writes the provider row first and then the cache, so the cache holds a value the row already
     * has.
     */
    public void setDataStoreCount(int serviceId, int count) {
        ContentResolver cr = Z7App.getInstance().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("datastore_count", Integer.valueOf(count));
        cr.update(ServiceInfoContract.CONTENT_URI, values, "account_id = " + this.accountId
                + " AND content_id = " + serviceId, null);

        dataStoreCounts.put(serviceId, count);
    }

    /**
     * Reads through the cache and writes count plus one; for example a cached 4 becomes 5 in the
     * row and in the cache.
     */
    public void incrementDataStoreCount(int serviceId) {
        int count = this.getDataStoreCount(serviceId);
        this.setDataStoreCount(serviceId, ++count);

    }

    /**
     * A cache miss queries the ServiceInfo row; anything but exactly one row gives 0, and that 0
     * is cached, so it stays until a later set or disable removes it.
     */
    public int getDataStoreCount(int serviceId) {
        Integer count = (Integer) dataStoreCounts.get(serviceId);

        if (count != null) {
            return count.intValue();
        }

        ContentResolver cr = Z7App.getInstance().getContentResolver();

        Cursor c = cr.query(
                ServiceInfoContract.CONTENT_URI,
                new String[] {
                    "datastore_count"
                },
                "account_id=" + accountId + " AND content_id="
                        + serviceId, null, "account_id ASC");

        try {
            if (c == null || c.getCount() != 1 || !c.moveToFirst()) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7Account", "getDataStoreChangeCount " + serviceId
                            + " for acc " + accountName + "(" + accountId + ") returned "
                            + (c == null ? "null" : (Object) Integer.valueOf(c.getCount())) + " results");
                }
                count = Integer.valueOf(0);
            } else {
                count = Integer.valueOf(c.getInt(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        dataStoreCounts.put(serviceId, count.intValue());
        return count.intValue();
    }


    /**
     * Refresh all services and other internal components with new configuration information.
     */
    public void refreshSyncState() {
        final TransportAddress endpoint = connection.getEndpoint();

        final MessageRouter serviceHandler = getServiceHandler();
        if (serviceHandler != null) {
            serviceHandler.setDestination(endpoint);
        }

        final TransferDispatcher syncAdapter = getSyncAdapter();
        if (null != syncAdapter) {
            syncAdapter.setParams(endpoint);
        }

        for (Iterator services = getActiveServiceTasks().iterator(); services.hasNext();) {
            ((SyncCallback) services.next()).getSession().setListener(endpoint);
        }
    }

    /**
     * Tries persisted settings first; any load exception falls back to defaults for the id. 281
     * and 282 both get NoteSettings, and ids not listed return null.
     */
    public SettingsStorageHandler loadServiceSettings(short serviceId) {
        SettingsStorageHandler settingsHandler = null;
        try {
            settingsHandler = SettingsStorageHandler.load(context.getDbHelper(), accountId,
                    serviceId);
        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7Account",
                        "No settings found in persistence, creating new");
            }
        }
        DataSerializer dbHelper = context.getDbHelper();
        if (settingsHandler == null) {
            switch (serviceId) {
            case 256:
            	settingsHandler = new EmailSettings(this, dbHelper);
            	break;
            case 257:
                settingsHandler = new CalendarSettings(this, dbHelper);
                break;
            case 258:
                settingsHandler = new SyncSettings(context, this);
                break;
            case 281:
                settingsHandler = new NoteSettings(this, dbHelper);
                break;
            case 282:
                settingsHandler = new NoteSettings(this, dbHelper);
                break;
            case 283:
                settingsHandler = new ContactSettings(this, dbHelper);
                break;
            case 284:
                settingsHandler = new TaskSettings(this, dbHelper);
                break;
            }
        }

        return settingsHandler;
    }

    /**
     * Checks whether the feature is supported.
     * 
     * @param optionName the name of the option as needed by the setting
     * @param serviceId the service id that has the option written to it
     * @return true if the feature is supported in both the client and the connector and therefore
     *         available
     */
    public boolean hasExtraFeature(String optionName, short serviceId) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7Account", "Checking extra feature '" + optionName
                    + "' availability for content " + serviceId);
        }

        // Fetch the client and connector settings.
        boolean featureAvailable = false;
        ArrayList connectorValue;
        ArrayList clientValue;
        if (serviceId == 256) {
            SettingsOperations mailService = getServiceConnector(serviceId);

            if (mailService != null) {
                clientValue = (ArrayList) mailService.getValue(0,
                        17, false);
                connectorValue = (ArrayList) mailService.getValue(0,
                        16, false);

                // The connector may not have reported back it's supported
                // options.
                if (connectorValue == null) {
                    return false;
                }

                // Calculate the intersection of the two lists.
                connectorValue.retainAll(clientValue);

                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7Account",
                            "Client: " + clientValue + " Connector: " + connectorValue
                                    + " Intersection: " + connectorValue);
                }
                featureAvailable = connectorValue.contains(optionName);
            }
        }

        return featureAvailable;
    }

    /**
     * Layout: one version byte (1), an int count, then a short key and a byte state per entry in
     * map iteration order; for example two services give 1 + 4 + 2 x 3 = 11 bytes. Returns null if
     * writing fails.
     */
    public byte[] serializeServiceStates() {
        byte[] ser = null;

        try {
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baOut);
            os.writeByte(1); // version
            os.writeInt(serviceStates.size());
            Iterator keys = serviceStates.keySet().iterator();
            while (keys.hasNext()) {
                short key = ((Short) keys.next()).shortValue();
                os.writeShort(key);
                os.writeByte(((ServiceState) serviceStates.get(Short.valueOf(key))).getValue());
            }

            ser = baOut.toByteArray();
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7Account",
                        "Failed to serialize service states", e);
            }
        }

        return ser;
    }

    /**
     * The map is cleared before reading, so a short or failing input leaves only the entries read
     * so far; the version byte is read and not checked.
     */
    public void deserializeServiceStates(byte[] ser) {
        try {
            serviceStates.clear();
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(ser));
            is.readByte(); // version byte
            int count = is.readInt();
            for (int i = 0; i < count; i++) {
                short key = is.readShort();
                byte value = is.readByte();
                serviceStates.put(key, new ServiceState(key, value));
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7Account",
                        "Failed to deserialize service states", e);
            }
        }
    }

    public void setAccountName(String newName) {
        accountName = newName;
    }

    public void flushDataStore() {
        if (dataStore != null) {
            dataStore.refresh();
        }
    }

    /**
     * Data is deleted before the stores are cleared and refreshed.
     */
    public void resetDataStore() {
        if (dataStore != null) {
            dataStore.deleteAllData();
            dataStore.clearAllStores();
            dataStore.refresh();
        }
    }

    /**
     * The adapter registration is removed and the connection closed before the account store
     * deletes this account.
     */
    public void deleteAccount() {
    	releaseSyncAdapter();
        connection.disconnect(true);

        context.getAccountStore().deleteAccount(this);
    }

    /**
     * Status 5 is REMOVING per stateName.
     */
    public boolean isNotRemoving() {
        return accountStatus != 5;
    }

    /**
     * Requires init2 and an active 256 task. Ids without a sync item are deleted locally at once;
     * the others are moved to special folder 3, each moved id is broadcast, and then one deletion
     * request per item is processed inside the task's bracketing calls.
     */
    public void deleteEmails(List emailIds) {
        AccountDataCache dataStore = this.getDataStore();

        ClientMailSyncDataStore mailDataStore = (ClientMailSyncDataStore)dataStore
                .findSyncStore((short) 256);

        SyncCallback syncTask = this.getServiceTask((short) 256);

        List unKeyedToDelete = new ArrayList();
        List keyedToDelete = new ArrayList();
        Map syncItems = new HashMap();

        for (Iterator i = emailIds.iterator(); i.hasNext();) {
            Z7EmailId id = (Z7EmailId)i.next();

            SyncMapItem syncItem = mailDataStore.getSyncItem(id);
            if (syncItem != null) {
                syncItems.put(id, syncItem);
                keyedToDelete.add(id);
            } else {
                unKeyedToDelete.add(id);
            }
        }

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account", "deleting " + emailIds.size() + " items, "
                    + keyedToDelete.size() + " of which are in sync map");
        }

        // Delete the un-keyed emails first, since the keyed emails will go
        // through the sync transaction
        if (unKeyedToDelete.size() > 0) {
            mailDataStore.deleteEmails(unKeyedToDelete);
        }

        // Execute delete only on emails that are currently in the sync map.
        if (keyedToDelete.size() > 0) {
            List l2 = mailDataStore.moveEmailsToSpecialFolder(keyedToDelete,
                    3);

            Iterator ii = l2.iterator();
            while (ii.hasNext()) {
                Z7EmailId id = (Z7EmailId)ii.next();

                Intent intent = new Intent("com.pelvitec.Z7.EMAIL_REMOVED");
                // The message id is cut to an int for the intent extra.
                intent.putExtra("message_id", (int) id.getMessageId());
                CallbackDispatcher.broadcastEvent(intent);
            }

            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7Account", "Starting sync transaction to delete emails");
            }
            // Start a special transaction that will process all of the
            // deletions as a single session
            syncTask.resultForCode(keyedToDelete.size());
            try {
            	int last = keyedToDelete.size() - 1;
            	for(int count = 0; count <= last; count++){
                    Z7EmailId id = (Z7EmailId)keyedToDelete.get(count);
                    SyncMapItem syncItem = (SyncMapItem)syncItems.get(id);
                    dataStore.processRequest(syncItem);
                }
            } finally {
                syncTask.cancel();
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7Account",
                            "Ending sync transaction to delete emails");
                }
            }
        }
    }

    /**
     * Local read flags are changed first; then each id's sync item is looked up by message and
     * folder id and gets a flag change, and ids without an item are only logged.
     */
    public void markEmailsRead(List emailIds, boolean isRead) {
        AccountDataCache dataStore = getDataStore();
        ClientMailSyncDataStore mailStore = (ClientMailSyncDataStore)dataStore
                .findSyncStore((short) 256);
        SyncCallback syncTask = getServiceTask((short) 256);

        mailStore.markEmailsRead(emailIds, isRead);

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account", "Starting sync transaction to mark emails read/unread");
        }
        // Start a special transaction that will create events to modify read
        // states for all of the emails as a single session
        syncTask.resultForCode(emailIds.size());
        try {
            for (Iterator i = emailIds.iterator(); i.hasNext();) {
                Z7EmailId id = (Z7EmailId) i.next();
                SyncMapItem syncItem = mailStore
                        .findSyncItem(new SyncItemIdentifier(context.getDbHelper(), (int) id.getMessageId(), id
                                .getFolderId(), -1, (short) 256));
                if (syncItem != null) {
                    // The flag value is the negation of isRead, marked as selected for the change.
                    FlaggedId stateChange = new FlaggedId(!isRead, id.getFolderId());
                    stateChange.selected = true;
                    dataStore.processChange(syncItem, stateChange);
                } else {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7Account", "Failed to get sync map item for item " + id);
                    }
                }
            }
        } finally {
            syncTask.cancel();
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7Account",
                        "Ending sync transaction to mark emails read/unread");
            }
        }
    }

    /**
     * Handles both phases of login for this account and drives the account and endpoint status.
     */
    public void handleLoginResult(StateListener registrar, List services, IntArrayMap details,
            boolean finished) {
        if (finished) {
            // States are reset before applyServices removes ids from the same list, so every
            // listed service is set to 0 first.
            this.applyServiceStates(services);
            this.applyServices(services, details);
            if (registrar != null && registrar instanceof AccountCreator) {
                ((AccountCreator) registrar).markExpired();
            }
            // Finished login returns the account to REGISTERED (2) and connects the endpoint.
            this.setAccountStatus((byte) 2);
            this.getConnection().setAccount((byte)accountId);
            // got the ack, try connecting.
            this.getConnection().connect();
        } else {
            // Moving to LOGGED_IN before the endpoint comes up lets setEndpointStatus flush
            // pending transmissions when the endpoint status changes to 1.
            this.setAccountStatus((byte) 3);
            this.setSuspended(false);
            this.setAccountStatus((byte) 3);
            this.setEndpointStatus((byte) 1);
            if (registrar != null) {
                // The registrar is told about state 5 with a true flag.
                registrar.onStateChanged(5, true);
            }
        }
    }

    /**
     * Changes the caller's list: 261, 256, 281, 283 and 282 move to the activation list in that
     * order, 284 is dropped, and the rest (such as 257 and 258) are scanned for a store-password
     * flag. For example [256, 258, 284] activates [256] and checks 258 alone.
     */
    private synchronized void applyServices(List loginResponseServices, IntArrayMap associatedValues) {
        List activatedServices = new ArrayList();
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account", "services:" + loginResponseServices
                    + " parameters:" + associatedValues);
        }

        if (loginResponseServices.contains((short) 261)) {
            activatedServices.add(Short.valueOf((short) 261));
            loginResponseServices.remove(Short.valueOf((short) 261));
        }
        if (loginResponseServices.contains((short) 256)) {
            activatedServices.add(Short.valueOf((short) 256));
            loginResponseServices.remove(Short.valueOf((short) 256));
        }
        if (loginResponseServices.contains((short) 281)) {
            activatedServices.add(Short.valueOf((short) 281));
            loginResponseServices.remove(Short.valueOf((short) 281));
        }
        if (loginResponseServices.contains((short) 283)) {
            activatedServices.add(Short.valueOf((short) 283));
            loginResponseServices.remove(Short.valueOf((short) 283));
        }
        if (loginResponseServices.contains((short) 282)) {
            activatedServices.add(Short.valueOf((short) 282));
            loginResponseServices.remove(Short.valueOf((short) 282));
        }
        if (loginResponseServices.contains((short) 284)) {
            loginResponseServices.remove(Short.valueOf((short) 284));
        }

        if (associatedValues != null) {
            for (Iterator it = loginResponseServices.iterator(); it.hasNext();) {
                short serviceId = ((Short) it.next()).shortValue();
                if (associatedValues.containsKey(serviceId)) {
                    IntArrayMap set = associatedValues.getIntMap(serviceId);
                    if (set.containsKey(ResultCodes.STORE_PASSWORD)) {
                        storingPassword = set.getBoolean(ResultCodes.STORE_PASSWORD, false);
                        // The scan stops at the first service whose flag is true; a false flag can
                        // still be overwritten by a later service.
                        if (storingPassword) {
                            // only need one
                            break;
                        }
                    }
                }
            }
        }

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Account", "Moving to service queries");
        }
        // The account is saved before the router opens, and activations need that router.
        context.getAccountStore().saveAccount(this);

        this.openServiceHandler();

        if (this.isPingAccount()) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7Account", "No Activation Required for Ping.");
            }
        } else {
            // Ping accounts skip activation entirely; other types activate the collected list.
            this.activateServices(activatedServices);
        }
        // get datastore for account

        this.getDataStore();

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7Account", "Login done");
        }
    }

    /**
     * Posts the login outcome with this account's id.
     */
    public void notifyLoginResult(boolean successful) {
        CallbackDispatcher.postCallbackWithArgs(CallbackType2.Z7_CALLBACK_LOGIN_RESULT,
                getAccountId(), 0, Boolean.valueOf(successful));
    }

    public ByteProvider getCacheManager() {
        return cache;
    }

	/**
	 * Returns the shared folder-sync settings registry; the constructor registers it under this
	 * accountId.
	 */
	public SyncSettingsProvider getSettingsState() {
		return FolderSyncSettingsRegistry.getInstance();
	}
}
