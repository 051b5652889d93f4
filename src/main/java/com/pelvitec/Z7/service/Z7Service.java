package com.pelvitec.Z7.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.preferences.common.Z7ConstantKeys;
import com.pelvitec.preferences.common.Z7ServiceCallbackListener;
import com.pelvitec.Z7.common.encoding.Base64Codec;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.service.feed.FeedService;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.notification.EmailStatusBarNotifier;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.feed.FeedServiceAdapter;
import com.pelvitec.Z7.service.im.DeviceInstanceMessagingAdapter;
import com.pelvitec.Z7.service.ping.PingAccountBinder;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.NetworkType;
import com.pelvitec.contacts.ConnectionManager;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.provisioning.AesStreamFactory;
import com.pelvitec.provisioning.EndpointInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Background Android service that owns the shared handler thread, scheduler, wake lock and system
 * listeners, and hands out binders by action name; the rest of the app reaches the service core
 * through the objects created here.
 */
public class Z7Service extends Service 
{

    private Object bindLock = new Object();
    protected boolean servicesStarted = false;

    EmailStatusBarNotifier connectionRegistry;

    // Shared service context
    ClientCore serviceContext;

    /**
     * API entry point
     */
    ServiceAdapter serviceApi;
    
    AccountManager accountManager;

    private PendingIntent alarmIntent;

    private PowerManager.WakeLock wakeLock;
    private Object statusChangeListener;

    // Gathers the service's broadcast receivers
    ReceiverManager connectivityMonitor;

    CallbackDispatcher syncManager;
    protected SaveUriTask upgradeChecker;
    private FeedService feedStore;

    // Main event queue.
    private Handler handler;

    TaskScheduler scheduler;

    private Locale locale;
    private int wakeLockCount = 0;
    boolean ready = true;

    AlarmManager alarmManager;

    public OnAccountsUpdateListener accountsUpdateListener = new AccountsUpdateListener(this);

    /**
     * Compares the app's accounts with the system account list and removes any app account whose
     * native account is gone. cAccounts must be non-null; accounts in status 5 (already being
     * deleted), accounts whose authenticator type is not registered, and accounts marked removing
     * are left alone.
     */
    public void checkAccounts(Account[] cAccounts)
    {
        Collection<Account2> z7Accounts = serviceContext.getAccountStore().getAccounts();

        if (Z7Logger.isLoggable(Level.INFO))
        {
            Z7Logger
                    .log(Level.INFO, "Z7Service",
                            "checkAccountAvailable, z7 account count=" + z7Accounts.size());
        }

        final AuthenticatorDescription[] authenticatorTypes = accountManager.getAuthenticatorTypes();

        // iterate to see if account is removed externally and
        // remove it from seven application extensions.
        for (Account2 z7Account : z7Accounts)
        {
            final int accountStatus = z7Account.accountStatus;

            // In case if account have accountStatus set to be deleted we
            // don't need to do anything with it now.
            if (accountStatus == 5)
            {
                if (Z7Logger.isLoggable(Level.WARNING))
                {
                    Z7Logger.log(Level.WARNING, "Z7Service", "Account["+z7Account+"] is set removing, " +
                    		"not need remove it yet.");
                }
                continue;
            }

            // Make sure that account type is registered in system
            // and that the account is not being removed.
            if (CommonUtils.hasAuthenticatorType(z7Account.getAuthenticatorType(), authenticatorTypes)
                    && z7Account.isNotRemoving())
            {
                boolean found = false;
                for (Account account : cAccounts)
                {
                    if (account.equals(z7Account.getNativeAccount()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    if (Z7Logger.isLoggable(Level.INFO))
                    {
                        Z7Logger.log(Level.INFO, "Z7Service", "Account removed externally. removing "
                                + z7Account);
                    }

                    // remove account from app
                    Message.obtain(handler, 80, z7Account.accountId, 0).sendToTarget();
                    scheduler.submitLogout(z7Account, connectionRegistry);
                }
            }
            else
            {
                if (Z7Logger.isLoggable(Level.FINEST))
                {
                    Z7Logger.log(Level.FINEST, "Z7Service", "Z7 account skipped. " + z7Account);
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if(Z7Logger.isLoggable(Level.FINEST)){
    		Z7Logger.log(Level.FINEST, "Z7Service", "onStartCommand  "+intent +" startId:"+startId);
    	}
    	
    	//Check if Service start after BOOT_COMPLETED
    	String action = null;
    	if(intent!=null) {
    		action = intent.getStringExtra(Intent.EXTRA_INTENT);
    		if(action!=null) {
    			if(Z7Logger.isLoggable(Level.FINEST)) {
    				Z7Logger.log(Level.FINEST, "Z7Service", "onStartCommand action:"+action);
    			}
    			
    			// Auto-start paths stop the service when no accounts exist; other actions are
    			// treated as a possible notification-dismiss intent.
    			if(Intent.ACTION_BOOT_COMPLETED.equals(action) || "com.pelvitec.action.SERVICE_AUTO_START".equals(action)){
    				if(Z7Logger.isLoggable(Level.FINEST)) {
    					Z7Logger.log(Level.FINEST, "Z7Service", "***** ServiceStart *****: auto-start");
    				}
    				
    				//If there are no accounts the service should not be started
    				if(!UnsharedCommon.hasAccounts(this)){
    					PolicyFactory.getInstance().reset();
    					boolean result = stopSelfResult(startId);
    					if(Z7Logger.isLoggable(Level.WARNING)) {
        					Z7Logger.log(Level.WARNING, "Z7Service", "no account. stopSelf. Result:"+result);
        				}
    					// Not sticky, so the system does not restart a service that has nothing to
    					// do.
    					return START_NOT_STICKY;
    				}
    			}else {
    				//Check if service was notified about notification removed
    				handleNotificationDismissed(intent);
    			}
    			
    		}
    	}

		// First start builds the handler, services, receivers and announces connections; these
		// steps must run in this order because initializeServices uses the handler and
		// refreshConnectionState needs connectivityMonitor.
		if (!servicesStarted) {
			ensureHandlerThread();
			initializeServices();
			refreshConnectionState();
			sendAccountConnectionsUpdate();
		}

		if(intent!=null && intent.hasExtra("handle_upgrade")){
			handler.post(new UpgradeTask(this,intent));
		}

		if(intent!=null && intent.hasExtra("sms_trigger_payload")){
			handler.post(new SmsTriggerTask(this, intent));
		}
    			
		return START_STICKY;
    }

    private void sendAccountConnectionsUpdate() {
		sendBroadcast(new Intent("com.pelvitec.Z7.UPDATE_ACCOUNT_CONNECTIONS").setPackage(getPackageName()));
	}

	void refreshConnectionState() {
		if (connectivityMonitor != null) {
			connectivityMonitor.startConnectivityMonitor();
			connectivityMonitor.startBatteryChangedMonitor();
			connectivityMonitor.startMediaMonitor();
			connectivityMonitor.startStorageLowMonitor();
			// The upgrade checker is dropped when its provider is unavailable and recreated on the
			// next call; the email monitor starts only while it exists.
			if(upgradeChecker == null){
				upgradeChecker = new EventReceiverService(this, serviceContext);
			}
			if(!upgradeChecker.isProviderAvailable()){
				upgradeChecker.stop();
				upgradeChecker = null;
			}else{
				connectivityMonitor.startEmailMonitor();
			}
		}
	}
    
	/**
	 * Handles a notification that was cleared from the status bar by the user.
	 * @param intent
	 */
    protected void handleNotificationDismissed(Intent intent) {
    	if(intent.hasExtra("notification_id")){
    		if(Z7Logger.isLoggable(Level.FINEST)){
    			Z7Logger.log(Level.FINEST, "Z7Service", "Notification cleared from bar");
    		}
    		
    		// Missing value falls back to 0; the id is forwarded as message 81 only once the
    		// handler exists, otherwise the dismissal is dropped.
    		int numana = intent.getIntExtra("notification_id", 0);
    		if(handler != null){
    			handler.obtainMessage(81, numana, 0).sendToTarget();
    		}
    	}
	}

	/**
	 * Decodes a base64 SMS payload, decrypts it with the relay endpoint's public key and reads a
	 * map whose key 0 selects the trigger: 0 gives a normal keep-alive, 1 a high-priority one, any
	 * other value is ignored. Does nothing when push is off or the payload is null; each decode or
	 * parse failure is logged and the method returns.
	 */
	public void handleTriggerPayload(String payloadEncoded) {
		if (UnsharedCommon.isPushEnabled() && payloadEncoded != null) {
			byte[] payload = null;

			try {
				payload = Base64Codec.decode(payloadEncoded);
			} catch (StringIndexOutOfBoundsException e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.logThrown(Level.SEVERE, "Z7Service", "Failed to decode base64"
							+ " SMS content, payload was '" + payloadEncoded + "'", e);
				return;
			}

			// Get connection and parse sms payload
			final ConnectionManager cm = serviceContext.getConnectionController();

			final EndpointInfo epInfo = cm.getRelaySession().getStatistics()
					.findHandler((byte) 0, null, null);

			final InputStream istream = AesStreamFactory.decryptStream(epInfo.getPublicKey(),
					new ByteArrayInputStream(payload));

			IntArrayMap triggerData;
			try {
				triggerData = (IntArrayMap) MatrixReader.read(istream);

				if (triggerData == null) {
					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.log(Level.SEVERE, "Z7Service", "Trigger payload data is null");
					}
					return;
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.logThrown(Level.SEVERE, "Z7Service",
							"Failed to decrypt/deserialize trigger payload", e);
				return;
			}

			boolean highPriority = false;
			switch (triggerData.getInt(0, 0)) {
			case 0:
				highPriority = false;
				if (Z7Logger.isLoggable(Level.INFO))
					Z7Logger.log(Level.INFO, "Z7Service", "Got normal trigger");
				break;
			case 1:
				highPriority = true;
				if (Z7Logger.isLoggable(Level.INFO))
					Z7Logger.log(Level.INFO, "Z7Service", "Got high priority trigger");
				break;
			default:
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING, "Z7Service", "Unsupported trigger command "
							+ triggerData.getInt(0, 0));
				}
				return;
			}

			cm.requestKeepAlive(highPriority);
		}
	}
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Service", "Config changed, old locale: " + this.locale
                    + " new locale:" + newConfig.locale);
        }
        // Assumes newConfig.locale is non-null; an unchanged locale schedules nothing.
        if (!newConfig.locale.equals(this.locale)) {
            this.locale = newConfig.locale;
            scheduleLocaleUpdate();
        }
    }

    /**
     * Force handler thread restart, if poss.
     */
    private synchronized void ensureHandlerThread() {
        // Rebuilds the handler only when it is missing or its looper thread has died; the method
        // is synchronized so onStartCommand and onBind cannot both create a thread.
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            HandlerThread handlerThread = new HandlerThread("Z7Service");
            handlerThread.start();
            // HandlerThread.getLooper() blocks until the looper exists, so this loop only covers
            // the window before the thread is alive; an interrupt is swallowed and the loop keeps
            // polling.
            while (!handlerThread.isAlive()) {  //Wait for thread start
                try {
                    Thread.sleep(15);  
                }catch (InterruptedException e){}            
            }
            handler = new ServiceHandler(this,handlerThread.getLooper());
        }
    }

    private void initializeServices()
    {
        // Set first so a later onStartCommand does not initialize a second time, even if something
        // below throws.
        servicesStarted = true;
        HandlerThread aHandlerThread = new HandlerThread("Scheduler");
        aHandlerThread.start();

        this.serviceContext = Z7App.getInstance().getService();
        this.scheduler = new TaskScheduler(aHandlerThread.getLooper(), serviceContext);
        
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7Service", "Service start. Context set.");
        }
        
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // Set services
        synchronized (bindLock) {
            if (this.serviceApi == null) {
                ensureHandlerThread();
                serviceApi = new ServiceAdapter(serviceContext, this, handler, scheduler);
            }
        }

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.pelvitec.Z7.WakeLock.SHARED");
        // Reference counted: each acquireWakeLock must be matched by one releaseWakeLock,
        // otherwise the CPU stays awake or release throws for an under-held lock.
        wakeLock.setReferenceCounted(true);

        // listen for sync settings changes
        statusChangeListener = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, new SyncStatusListener(this));

        accountManager = AccountManager.get(this);
        // listen for account changes
        accountManager.addOnAccountsUpdatedListener(this.accountsUpdateListener, handler, false);

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7Service", "***** Service *****: onCreate");
        }

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        feedStore = new FeedService(serviceContext, scheduler);

        if (this.syncManager == null) {
            this.syncManager = new CallbackDispatcher(serviceContext, aHandlerThread.getLooper(), 
            		scheduler, feedStore, handler, new ServiceStateAccess(this));
        }
        
        this.connectionRegistry = new EmailStatusBarNotifier(this, serviceContext);
        
        //All broadcast receivers gathered into one class
        connectivityMonitor = new ReceiverManager(getApplicationContext(), new ServiceEventListener(this));

        handler.post(new NetworkStateTask(this));

        // Only the first initialization records the locale and schedules the update; later changes
        // come through onConfigurationChanged.
        if (this.locale == null) {
            this.locale = Locale.getDefault();
            scheduleLocaleUpdate();
        }

        scheduler.submitSystemInfo();
        scheduler.submitClearAttachments(connectionRegistry);
    }

    private void scheduleLocaleUpdate() {
    	if(handler != null){
    		handler.post(new PendingRemovalTask(this));
    	}
	}
    
    @Override
    public void onDestroy() {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7Service", "***** onDestroy *****");
        }

        if (this.serviceApi != null) {
            this.serviceApi.destroy();
        }
        
        if(this.syncManager != null){
        	this.syncManager.shutdown();
        }
        
        if(this.accountManager!=null){
        	 this.accountManager.removeOnAccountsUpdatedListener(accountsUpdateListener);
        }
        
        if (this.statusChangeListener != null) {
            ContentResolver.removeStatusChangeListener(statusChangeListener);
        }

        // The receivers are registered on the application context, which outlives the service.
        if (this.connectivityMonitor != null) {
            this.connectivityMonitor.stopConnectivityMonitor();
            this.connectivityMonitor.stopBatteryMonitor();
            this.connectivityMonitor.stopMediaMonitor();
            this.connectivityMonitor.stopStorageMonitor();
            this.connectivityMonitor.stopEmailMonitor();
        }
        if (this.upgradeChecker != null) {
            this.upgradeChecker.stop();
        }
        
        // Clear pending alarm, if set
        if (this.alarmManager != null) {

            if (this.alarmIntent != null) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7Service", "releasing pending alarm " + alarmIntent);
                }

                this.alarmManager.cancel(alarmIntent);
            }
        }
    }

    public void registerLocalListener(Z7ServiceCallbackListener listener) {
        if (this.serviceApi != null) {
            this.serviceApi.registerFilteredCallback(listener, null);
        } else {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7Service", "Can't register localListener:" + listener);
            }
        }
    }
    
    public void unregisterLocalListener(Z7ServiceCallbackListener listener) {
        if (this.serviceApi != null) {
            this.serviceApi.unregisterCallback(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7Service", "onBind " + intent.getAction());
        }
        
        IBinder bind = null;
        String action = intent.getAction();
        if (!servicesStarted) {
            ensureHandlerThread();
            initializeServices();
            refreshConnectionState();
            sendAccountConnectionsUpdate();
        }
        // Not an else-if chain with the branch below: the core API action falls through the later
        // checks, which match only other actions.
        if ("com.pelvitec.Z7.service.IZ7Service".equals(action)) {
            synchronized (bindLock) {
                if (this.serviceApi == null) {
                    ensureHandlerThread();
                    this.serviceApi = new ServiceAdapter(serviceContext, this, handler, scheduler);
                }
            }
            bind = this.serviceApi;
        }
        if ("com.pelvitec.Z7.service.im.IZ7DeviceInstantMessagingAPI".equals(action)) {
            bind = new DeviceInstanceMessagingAdapter(serviceContext, this);
        } else if ("com.pelvitec.Z7.service.feed.IZ7DeviceFeedAPI".equals(action)) {
            bind = new FeedServiceAdapter(feedStore, this);
        } else if ("com.pelvitec.Z7.service.ping.IZ7DevicePingAPI".equals(action)) {
        	bind = new PingAccountBinder(serviceContext,scheduler,syncManager);
        }
        
        return bind;
    }
    
    /**
     * Hide confidential information for security reasons
     * @param extras - map with service info
     * @return string representation with secret values masked
     */
    public static String maskSecrets(IntArrayMap extras) {
    	
    	final int basePasswordKey = Z7ConstantKeys.baseValue4Option7;
    	final int baseLogonKey = Z7ConstantKeys.baseValue4Option8;

    	String secret = null;
    	String email = null;
    	String password = null;
    	
        if (extras.containsKey(15)) {
            secret = extras.getString(15);        	
            extras.put(15, "********");
        }
        if (extras.containsKey(basePasswordKey)) {
            password = extras.getString(basePasswordKey);
            extras.put(basePasswordKey, "********");
        }
        if (extras.containsKey(baseLogonKey)) {
        	email = extras.getString(baseLogonKey);
        	extras.put(baseLogonKey,  "********");
        }

        String result = extras.toString();
        if (secret != null) {
        	extras.put(15, secret);
        }
        if (password != null) {
            extras.put(basePasswordKey, password);
        }
        if (email != null) {
            extras.put(baseLogonKey, email);
        }
        return result;
    }

    void onNetworkStateChanged(boolean isConnected, NetworkType connectionType) {
    	
        if (serviceContext == null || serviceContext.getConnectionController() == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7Service",
                        "connection manager not ready... setConnected not set!");
            }
            return;
        }
        
        if (Z7Logger.isLoggable(Level.INFO))
        	Z7Logger.log(Level.INFO, "Z7Service", "setConnected called with isConnected = " + isConnected 
        			+ ", connectionType = " + connectionType);
        
        serviceContext.getConnectionController().postConnectionState(isConnected, connectionType);
    }
    
    boolean acquireWakeLock() {
        boolean result = false;
        if (wakeLock != null) {
            wakeLock.acquire();
            result = true;

            if (Z7Logger.isLoggable(Level.INFO)) {
                // The counter changes only when INFO logging is enabled, so it is a log aid, not
                // the real hold count.
                wakeLockCount++;
                Z7Logger.log(Level.INFO, "Z7Service", "wakelock acquired: "
                        + wakeLockCount);
            }
        }
        return result;
    }

    boolean releaseWakeLock() {
        boolean result = false;
        if (wakeLock != null) {
            wakeLock.release();
            result = true;

            if (Z7Logger.isLoggable(Level.INFO)) {
                wakeLockCount--;
                Z7Logger.log(Level.INFO, "Z7Service", "wakelock released: "
                        + wakeLockCount + " still held?" + wakeLock.isHeld());
            }
        }
        return result;
    }

}
