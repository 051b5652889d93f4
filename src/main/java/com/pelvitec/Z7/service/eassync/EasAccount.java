/*
 * Ties one ActiveSync account to its session, stores and sync handlers. handleLoginResult is the
 * entry point of a login. It creates the Exchange client, the response handlers and the session
 * listener when the manager holds no session for the account id. It then copies the host, user,
 * password and policy key into the session's settings and either syncs folders at once or
 * schedules a sync. The account store and the event handler are created lazily under the account's
 * lock and shared with the response handlers, the reconnect task and the listeners; resetDataStore
 * drops both so they are rebuilt. A one-thread scheduler per account runs delayed reconnects,
 * guarded by reconnectLock and the reconnectPending flag.
 */
package com.pelvitec.Z7.service.eassync;

import android.accounts.AccountManager;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.client.quiettime.RetryBackoff;
import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eas.store.EventLookup;
import com.pelvitec.Z7.service.eas.store.impl.EventLookupImpl;
import com.pelvitec.Z7.service.eas.sync.FolderCache;
import com.pelvitec.Z7.service.eas.sync.EmailSyncHandler;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.CalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.SyncMapDataStore;
import com.pelvitec.Z7.service.persistence.SyncSettingsProvider;
import com.pelvitec.Z7.service.settings.MessageRouter;
import com.pelvitec.Z7.util.ByteProvider;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.StateListener;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.EasSessionManager;
import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.deviceinfo.DeviceInfo;
import com.pelvitec.ping.PingListener;
import com.pelvitec.policy.PolicyHolder;
import com.pelvitec.e.client.ExchangeClientImpl;
import com.pelvitec.e.client.ExchangeService;
import com.pelvitec.e.client.listener.ListenerSet;
import com.pelvitec.eas.http.EasConnectorContext;
import com.pelvitec.eas.log.LoggerRegistry;
import com.pelvitec.e.task.SyncFolderType;
import com.pelvitec.provisioning.ProvisioningMessage;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.settings.SettingsOperations;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.SyncCallback;
import com.pelvitec.sync2.SyncContentHandlerImpl;
import com.pelvitec.sync2.SyncFlags;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncSession;
import com.pelvitec.sync2.TxLogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

  public class EasAccount extends com.pelvitec.Z7.service.persistence.Account2 {

    
    /**
     * The account store is created on the first call to sendPendingTransmissions and dropped by
     * resetDataStore. It holds the folders, sync keys, policy, protocol version, key store and
     * meeting requests.
     */
    private EasAccountStore settingsManager;
    
    
    /**
     * The event handler is created on the first call to releaseSyncAdapter. It runs the folder
     * syncs, item syncs and scheduled syncs.
     */
    private EasEventHandler folderSyncManager;

    
    /**
     * Created lazily by getConnectorContext. It is a separate factory from the one
     * handleLoginResult builds for the session.
     */
    private EasConnectorContext hostAuthProvider;
    
    /**
     * Set only by handleLoginResult when no session existed for this account, so it stays null
     * otherwise; setEncryptedPassword checks for that.
     */
    private ExchangeService sessionHandler;

    
    /**
     * Built together with sessionHandler, so getResponseHandlers returns null until then.
     */
    private ListenerSet responseHandlers;

    
    private PingListener sessionListener;

    /**
     * Registered with the connection controller in handleLoginResult. cleanEASAccount removes it
     * through this field.
     */
    private ConnectionListener connectivityListener;

    public EasAccount(ClientCore context, int id) {
        super(context, id);
    }
    
    public EasAccount(ClientCore context, String name, int id, int serverId, boolean debugEnabled, 
            boolean forcePlainPassword, String address, String login, TransportAddress endpoint, String password,
            String endpointName, byte status, String notes, int availableServices, String serviceStates,
            long lastSyncTime, int defaultSettings, int features, boolean persistPassword,
            boolean trustAll, String extraData) {
        super(context, name, id, serverId, debugEnabled, forcePlainPassword, address, login, endpoint, 
                password, endpointName, status, notes, availableServices, serviceStates, lastSyncTime,
                defaultSettings, features, persistPassword, trustAll, extraData);
    }
    
    @Override
    public void init2() {
        super.init2();        
        // Statuses 0 and 1 leave the account as it is. Any other status starts the login at once
        // with null arguments, so the default service list is used.
        if (accountStatus == 1 || accountStatus == 0){
        } else {
          handleLoginResult(null, null,null,false);
        } 
    };
    
    static {
        //set up a custom logger for the EAS core code
        LoggerRegistry.setDefaultLogger(EasLogger.getInstance());
    }
    

    @Override
    protected SyncContentHandlerImpl newServiceTask(short serviceId, SyncMapDataStore dataStore, 
            SyncSession session, TxLogManager txLogManager) {
        
        // Calendar (257) and contacts (258) get their own handlers. Any other id, including the
        // mail service 256, gets EasSyncContentHandler, which the move items handler relies on
        // when it casts the task for 256.
        if (serviceId == 257){
        	return new CalendarSyncHandler(this,context, context.getTaskQueue(), SyncFlags.MODE_NORMAL, null, dataStore, session, txLogManager, true) ;
        } else if (serviceId == 258) {
        	return new EasContactsSyncHandler(this, context, context.getTaskQueue(), SyncFlags.MODE_NORMAL, null, dataStore, session, txLogManager, true) ;
        } else {
        	return new EasSyncContentHandler(this, context, context.getTaskQueue(), 
                    SyncFlags.MODE_NORMAL, null, dataStore, session, txLogManager, true);
        }
    }

    @Override
    public String getAuthenticatorType(){
    	// This type must be among the authenticator types registered with the Android
    	// AccountManager, or isServiceSupported reports no service at all.
    	return "com.pelvitec.Z7.work";
    }

    @Override
    public String toString() {
        return "[EASAccount][" + accountName + " id:" + accountId + "]";
    }

    @Override
    public boolean isServiceSupported(short serviceId) {
    	boolean result = false;
    	
    	// If the authenticator is missing, every id is unsupported. Otherwise 256, 258 and 261 are
    	// always supported, 257 only where calendar sync is available, and any other id is not.
    	if (CommonUtils.hasAuthenticatorType(this.getAuthenticatorType(), AccountManager.get(Z7App.getInstance()).getAuthenticatorTypes())){
    		switch (serviceId) {
    		case 256:
    		case 258:
    		case 261:
    			result = true;
    			break;
    
    		case 257:
    			result = CalendarSyncDataStore.isCalendarSyncSupported();
    			break;
    			
    		}
    	}
    	return result;
    }
    
    @Override
    protected MessageRouter newServiceHandler(
            ClientCore context, TransportAddress boa) {
    	
    	MessageRouter handler = new EasRequestHandler(context, this, boa);
    	
    	// The delegate forwards the settings range and list calls back to this account.
    	handler.setTransport(new EasAccountDelegate(this));
    	
        return handler; 
    }
    
	public EasConnectorContext getConnectorContext() {
		// This is not synchronized, so two threads calling at once may each build a factory.
		if (hostAuthProvider == null) {
			hostAuthProvider = new EasClientFactory(Z7App.getInstance());
		}
		return hostAuthProvider;
	}

    @Override
    public void activateService(short serviceId, boolean active) {
        super.activateService(serviceId, active);
        
        //invalidating pending states
        pendingStates.clear();

        // The server tells of changes only in folders already synced: calendar and contacts,
        // just turned on, check for updates at once (their handlers sync their folders).
        SyncCallback task = getServiceTask(serviceId);
        if (task != null && (serviceId == 257 || serviceId == 258)) {
            task.getStatus();
        }
    }
    
    
    @Override
    public void syncServiceStates() {
        super.syncServiceStates();
        // Both the pending and the queued states collected before the base resync are dropped.
        pendingStates.clear();
        queuedStates.clear();
    }

    @Override
    public void silenceService(short serviceId, boolean sync) {
        super.silenceService(serviceId, sync);

        //invalidate pending state
        pendingStates.clear(); //invalidate all states
        
        // Stays null for every id except contacts and calendar, in which case only the pending
        // states are cleared.
        SyncFolderType targetFolder = null;

        switch (serviceId) {
          case 258:
            targetFolder = SyncFolderType.Contacts;
        break;
        
        case 257:
            targetFolder = SyncFolderType.Calendar;
        break;
        
        default:
              //does nothing special
              break;
      }
        
      if (targetFolder != null){
        // sendPendingTransmissions creates the account store if needed. Every folder of the chosen
        // type in its folder cache is then subscribed on the session's state machine.
        FolderCache folders = sendPendingTransmissions().getFolders(); 
        getEasClient().getStateMachine().subscribe((Folder[]) folders.getFoldersByType(targetFolder).toArray(new Folder[0]));
      }
  }

    @Override
    public void deserializeServiceStates(byte[] data) {
        super.deserializeServiceStates(data);
    }


    public EasAccountStore sendPendingTransmissions() {

        // Locking on the account lets only one thread create the store, and init2 finishes before
        // any caller receives it.
        synchronized (this) {
            if (settingsManager == null) {
                settingsManager = new EasAccountStore(this);
                settingsManager.init2();
            }
            return settingsManager;
        }
    }

    public EasEventHandler releaseSyncAdapter() {

        synchronized (this) {
            // Uses the same lock as sendPendingTransmissions. The one instance is shared by the
            // reconnect task, the connectivity listener and the session listener.
            if (folderSyncManager == null) {
                folderSyncManager = new EasEventHandler(this);                
            }
            return folderSyncManager;
        }
    }

    /**
     * Returns null until handleLoginResult has created the client for this account.
     */
    public ExchangeService createSyncAdapter() {
        return sessionHandler;
    }
    
    /**
     * Wrap up login sequence to start setting values in the newly created
     * account and finish the login sequence
     */
    
    @Override
    public void handleLoginResult(StateListener account, List itemTypes, IntArrayMap credentials, boolean force) {
      
        try {
            if (Z7Logger.isLoggable(Level.FINE)){
                Z7Logger.log(Level.FINE,"EASAccount", "finalizeLoginProcess");
            }
            
            // A null list is replaced, and an empty list is filled with the four default service
            // ids 256, 257, 258 and 261. A non-empty list from the caller is used as given.
            if (itemTypes == null){
            	itemTypes = new ArrayList(4);          	
            } 
            
            if (itemTypes.isEmpty()){
                itemTypes.add(Short.valueOf((short) 256)); 
                itemTypes.add(Short.valueOf((short) 257));
                itemTypes.add(Short.valueOf((short) 258));
                itemTypes.add(Short.valueOf((short) 261));
            }
            
            SyncRequestContext requestContext = 
                new SyncRequestContext(account, itemTypes, credentials, force);
        
            // The session is looked up by account id. If one already exists, the client, the
            // response handlers and the listener are not built again.
            EasSession session = getEasClient();

            if (session == null) {
                EasClientFactory factory = new EasClientFactory(Z7App.getInstance());
                sessionHandler = new ExchangeClientImpl(factory);     
                responseHandlers = new EasResponseHandlers(this);     
                session = EasSessionManager.getInstance().getOrCreateSession(factory, getAccountId());
                // releaseSyncAdapter here creates the event handler if it does not exist yet, and
                // the listener wraps it.
                sessionListener = new ValidateAccountHandler(releaseSyncAdapter());
                session.getStateMachine().setListener(sessionListener);
            }
            
            ActiveSyncConnectionInfo hostAuth = session.getSettings();
            
            // Every login rewrites these settings, so a changed host, user name, password or trust
            // choice is applied to the same session object.
            hostAuth.setHost(endpointName);
            hostAuth.setUser(username);
            hostAuth.setPassword(getDecryptedPassword());
            hostAuth.setAcceptUntrustedCerts(enabled);
            
            PolicyHolder policy = sendPendingTransmissions().getPolicy();
            // With no stored policy, the policy key is set to null.
            hostAuth.setPolicyKey(policy == null ? null : policy.getPolicyId());
            
            
            // A normal login outside status 4 reuses the stored protocol version and goes straight
            // to a folder sync. A forced login, or any login in status 4, hands the request
            // context to the event handler to schedule instead. For example, force false with
            // status 2 takes the first branch, and force false with status 4 takes the second.
            if (!force && accountStatus != 4){
                hostAuth.setProtocolVersion(sendPendingTransmissions().getProtocolVersion());
                releaseSyncAdapter().syncFolders(null);
            } else {
                releaseSyncAdapter().scheduleSync(requestContext);
            }
            
            connectivityListener = new EasConnectionListener(this);
            context.getConnectionController().getListenerRegistry().registerListener(connectivityListener);
       
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup ends as a provisioning failure, with the general error code
            // and the exception's message.
            handleProvisioningFailure(new Address(ErrorCodes.GENERAL_ERROR, ResultCode.FAILED, e.getMessage(), e));
        }         
    }
    
    public void cleanEASAccount(){
        try {
            // The field is null until a login has registered a listener. A failure while
            // unregistering is only logged at FINE.
            if (connectivityListener != null){
                context.getConnectionController().getListenerRegistry().unregisterListener(connectivityListener);
            }
        } catch (Exception e){
            if (Z7Logger.isLoggable(Level.FINE)){
                Z7Logger.log(Level.FINE,"EASAccount", "cleanEASAccount exception");
            }
        }
    }    
    
    public void handleProvisioningFailure(Address response){
        //clean account from task manager
        context.getTaskQueue().removeAccount(this);
        // the report closes the sign-in's progress screen, as for a wrong password; it goes first,
        // so that it reaches that screen before the one below it opens the failure's dialog
        CallbackDispatcher.getInstance().sendError(response);
        // Posts the provisioning-failed callback with the error code's hash as its int argument
        // and the message as its text.
        CallbackDispatcher.postCallbackWithArgs(CallbackType2.Z7_CALLBACK_PROVISIONING_FAILED, 
            response.getErrorCode().hashCode(), 0,  response.getMessage());
        // Goes through setLoginState rather than notifyLoginResult, so the failure is reported
        // whatever the account status is.
        setLoginState(false);    
    }

    @Override
    public void notifyLoginResult(boolean loginResult){
      // Outside status 4 the result is dropped here. Code that must report in every status uses
      // setLoginState.
      if (accountStatus == 4){
        super.notifyLoginResult(loginResult);
      }
    }
    
    public void applyLoginParams(SyncRequestContext context){
        // Calls the base class's login handling directly, not the override in this class, so no
        // session is built and no listener is registered again.
        super.handleLoginResult(context.getAccount(),context.getItems(),context.getCallback(),context.isForceSync());
    }

    
    public void setLoginState(boolean loginResult){
        super.notifyLoginResult(loginResult);
    }

    /**
     * Update EAS Folder sync flags
     */
    @Override
    public void updateKeptInSyncFlags(Map flags) {

        super.updateKeptInSyncFlags(flags);

        List<Folder> disabled = new LinkedList<Folder>();
        List<Folder> enabled = new LinkedList<Folder>();

        // Keys are treated as Integer folder ids and values as Boolean enabled flags; any other
        // types make the casts fail.
        for (Map.Entry<Integer, Boolean> e : ((Map<Integer, Boolean>) flags).entrySet()) {
            Folder folder = toFolderInfo(e.getKey());

            if (e.getValue().booleanValue()) {
                //going enabled
                enabled.add(folder);
            } else {
                //setting sync key 0 for disabled folders
                sendPendingTransmissions().getSyncKeyMap().putKey(folder.getServerId(), "0");
                disabled.add(folder);
            }
        }
        
        // Disabled folders have their sync key set to "0" and are then removed from the session's
        // subscriptions in a single call. Enabled folders go to the event handler as one list.
        if (!disabled.isEmpty()) {
            EasSession session = getEasClient();
            session.getStateMachine().unsubscribeFolders(disabled);
        }
        if (!enabled.isEmpty()) {
            releaseSyncAdapter().syncItemList(enabled);      
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public EasSession getEasClient() {
        // Returns whatever the session manager holds for this account id, which is null before
        // handleLoginResult has created a session.
        return EasSessionManager.getInstance().getSession(accountId);
    }

    public EventLookup getCalendarStore() {
        // Each call wraps the calendar store (257) in a new lookup object.
        return new EventLookupImpl((CalendarSyncDataStore) getDataStore().getSyncStore((short) 257));
    }

    /**
     * Writes this account's record to the account store.
     */
    public void saveAccount() {
        context.getAccountStore().saveAccount(this);
    }

    public ClientMailSyncDataStore getFolderStore(){
        SyncMapDataStore store = getDataStore().findSyncStore((short) 256);
        // If the mail store (256) does not exist yet, the service is started and the lookup is
        // repeated. The result can still be null if starting the service did not create the store.
        if (store == null){
            startService((short) 256);
            store = getDataStore().findSyncStore((short) 256);
        } 
        return (ClientMailSyncDataStore)store;
    }
    
    private Folder toFolderInfo(Integer id) {
        // Each call makes a new resolver. It maps the numeric id, paired with 0, to a server key,
        // and that key is then looked up in the account store's folder cache.
        EmailSyncHandler resolver = 
           new EmailSyncHandler(this);

        String key = resolver.resolveServerKey(new FolderIdentifier(id.intValue(), 0));
        return sendPendingTransmissions().getFolders().findFolder(key);
    }
    
    /**
     * Serves both as the monitor that guards reconnectPending and as the source of the reconnect
     * delay. It is reset after a successful connection.
     */
    final RetryBackoff reconnectLock = new RetryBackoff();
    /**
     * A single thread per account runs the scheduled reconnect tasks.
     */
    private final ScheduledExecutorService reconnectExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Set when a reconnect is scheduled, and cleared either by cancelReconnect or by the task when
     * it runs. It is read and written only under reconnectLock.
     */
    boolean reconnectPending = false;
    
    public void cancelReconnect() {
        synchronized(reconnectLock){
          // Only a pending reconnect resets the backoff, so a connection with no reconnect
          // scheduled leaves the delay unchanged.
          if (reconnectPending){
            reconnectPending=false;
            reconnectLock.reset();
            if (Z7Logger.isLoggable(Level.FINE)){
              Z7Logger.log(Level.FINE,"EASAccount", "Scheduled EAS reconnect skipped after successful connection");
            }
          }
        }
    }

    public void scheduleReconnect() {

        if (Z7Logger.isLoggable(Level.FINE)){
            Z7Logger.log(Level.FINE,"EASAccount", "Scheduling EAS reconnect...");
        }

        synchronized(reconnectLock){
          reconnectPending=true;
          // The delay in milliseconds comes from the backoff. If two reconnects are scheduled
          // before either runs, the first task clears the flag and syncs folders, and the second
          // finds the flag cleared and returns.
          reconnectExecutor.schedule(new EasReconnectTask(this), reconnectLock.get(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public ByteProvider getCacheManager() {
        return UuidBytesProvider.getInstance();
    }

    public ListenerSet getResponseHandlers() {
        return responseHandlers;
    }

    @Override
    public SyncSettingsProvider getSettingsState() {
        return EasSettingsHolder.getInstance();
    }

    /**
     * Try to delete all Emails for the given account
     * 
     * @param keyList
     */
    @Override
    public void deleteEmails(List keyList) 
    {
      AccountDataCache dataStore = getDataStore();
      // Both stores are fetched before the empty check, so even an empty list can start the mail
      // service through getFolderStore.
      ClientMailSyncDataStore folderStore = getFolderStore();

        if (!keyList.isEmpty()) {

            Iterator keys = keyList.iterator();
            Z7EmailId key;
            SyncMapItem item;

            while (keys.hasNext()) {
                // Every key must be a Z7EmailId, or the cast fails.
                key = (Z7EmailId) keys.next();
                item  = folderStore.getSyncItem(key);
                // Only keys that have a sync item are passed to the data cache. The mail store
                // then deletes the whole list.
                if (item != null) {
                  dataStore.processRequest(item);
                }
            }

            folderStore.deleteEmails(keyList);
        }
    }

    @Override
    public void resetDataStore() {
        //clearing EAS session;
        EasSessionManager.getInstance().removeSession(accountId);
        // The session is removed and the account store cleared before both lazy fields are nulled.
        // The next call to sendPendingTransmissions or releaseSyncAdapter then builds fresh
        // objects.
        sendPendingTransmissions().clearAccount();
        settingsManager = null;
        folderSyncManager = null;

        super.resetDataStore();

        PolicyFactory.getInstance().clearPolicies();
    }

    /**
     * 0 means not yet evaluated, 1 pending, 2 allowed and 3 not allowed.
     */
    private byte policyState = 0;
    
    public void resetPolicyState() {
        policyState = 0;
    }
    
    public void setPolicyPending() {
        policyState = 1;        
    }
    
    public boolean isPolicyPending() {
        return policyState == 1;
    }
    
    public boolean isPolicyAllowed(){
        // The policy is evaluated only from state 0, and the answer is kept. In the pending state
        // the method returns false without evaluating, and a result of 2 or 3 stays until
        // resetPolicyState. For example, with no stored policy the state moves from 0 to 2 and the
        // method returns true.
        if (policyState == 0) {           
            PolicyHolder policy = sendPendingTransmissions().getPolicy();
            if (policy == null) {
               policyState = 2; //empty policy is always allowed
            } else if (PolicyFactory.getInstance().isAllowed(policy.getPolicy(), null)) {
               policyState = 2;
            } else {
                policyState = 3;
            }
        }
        return policyState == 2;
    }

    public DeviceInfo buildUserInfo(){
        // Every field is read from the provisioning message by numeric key, except the language,
        // which comes from the device's default locale.
        ProvisioningMessage pm = context.getSecretStore().getProvisioningMessage();
        DeviceInfo info = new DeviceInfo();
        info.setModel(pm.getValue(103));
        // The OS text is two values joined by a single space.
        info.setOs(pm.getValue(6) + " " + 
            pm.getValue(7));
        info.setOsLanguage(Locale.getDefault().getLanguage());
        info.setImei(pm.getValue(104));
        info.setFriendlyName(pm.getValue(2));
        info.setPhoneNumber(pm.getValue(105));
        return info;
    }
    
    
    /**
     * Sets the encrypted password and passes it on to the current EAS session.
     * 
     * 
     * @param newPassword
     */     
    @Override
    public void setEncryptedPassword(String newPassword){           
        super.setEncryptedPassword(newPassword);
        //update current EAS session with the new password
        ExchangeService session = createSyncAdapter();
        // The client is null until handleLoginResult has built it. In that case only the stored
        // password changes.
        if (session != null){
            session.getConnection().getSettings().setPassword(getDecryptedPassword());
        }
    }

    @Override
    public boolean hasExtraFeature(String tag, short contentType) {

        if (Z7Logger.isLoggable(Level.FINEST)){
            Z7Logger.log(Level.FINEST,"EASAccount", "Checking extra feature '"+tag+
                "' availability for content "+contentType);
        }

        boolean result = false;

        // The "sender-name" tag is never reported, and only content type 256 is checked; every
        // other case returns false.
        if (!isSenderNameFeature(tag) && contentType == 256){

            //delegating feature checking to the 'Settings' handler
            SettingsOperations settings = getServiceConnector(contentType);

            if (settings != null){
                //getting feature property which is ArrayList in this case
                Object value = settings.getValue(0, 17, false);
                if (value != null){
                    result = ((ArrayList) value).contains(tag);
                }
            }
        }

        return result;
    }

    private boolean isSenderNameFeature(String tag) {
        return "sender-name".equals(tag);
    }
}
