/*
 * Builds and holds the client's runtime parts and hands them to the rest of the program. The
 * constructor stores only the context, settings and a few maps, so initialize must run before
 * anything else. initialize creates the scheduler and connection stack, registers content handlers
 * on the multiplexer by content id, opens every cached account, and schedules pruning, log rolling
 * and the upgrade check. Other classes then reach these parts through getters, several of which
 * are aliases for the same field, and get per-content stores through getStore and createService.
 * stopServices winds down the parts initialize built.
 */
package com.pelvitec.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.common.preference.SettingResolver;
import com.pelvitec.Z7.common.util.TripleDesCipher;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.EmailContract;
import com.pelvitec.Z7.service.ResourceSourceFactory;
import com.pelvitec.Z7.service.ServiceStatus;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.feed.FeedConstants;
import com.pelvitec.Z7.service.im.ClientInstantMessagingService;
import com.pelvitec.Z7.service.im.InstantMessagingHandler;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.CalendarSyncDataStore;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.ContactSyncStore;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.FeedDataStore;
import com.pelvitec.Z7.service.persistence.PersistentStore;
import com.pelvitec.Z7.service.persistence.ProviderPersistenceStore;
import com.pelvitec.Z7.service.persistence.StoreTask;
import com.pelvitec.Z7.service.ping.PingHandler;
import com.pelvitec.Z7.service.ping.PingRegistrar;
import com.pelvitec.Z7.service.scheduler.CallbackHandler;
import com.pelvitec.Z7.service.scheduler.ClientScheduler;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskQueue;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.Z7.service.scheduler.Z7ClientTask;
import com.pelvitec.Z7.service.settings.TelephonyAccountSettings;
import com.pelvitec.Z7.service.settings.GeneralSettings;
import com.pelvitec.Z7.service.settings.TransportSettings;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.util.TextCodec;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.Matrix;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.connection.KeepAliveConfiguration;
import com.pelvitec.endpoint.EndpointConnectionManager;
import com.pelvitec.endpoint.EndpointState;
import com.pelvitec.endpoint.ServiceEndpointState;
import com.pelvitec.inactivity.InactivityHandler;
import com.pelvitec.crypto.Crypto;
import com.pelvitec.provisioning.ActivityTrackingMultiplexer;
import com.pelvitec.provisioning.DiagnosticDataProvider;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportEventListener;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingsHandler2;
import com.pelvitec.transfer.TransferDispatcher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

public class ClientCore {
    /**
     * Static, so each call to initialize on any instance replaces it for all instances;
     * getSecretStore and getDevice both return it, and decryptField takes its key from it.
     */
    static TransportSettings secretStore;

    /**
     * Null when setSelectedFolder last got a null or empty string, otherwise a cipher built from
     * that string.
     */
    private TripleDesCipher selectedFolder;
    private ConnectionManager connectionController;
    Context context;
    private final DataSerializer dbHelper;
    private final TelephonyAccountSettings clientConfig;
    CallbackHandler callback;
    private EndpointConnectionManager requestFactory;
    private ClientCoreProvisioningContentHandler syncScheduler;
    private ResourceContentHandler settingsHandler;
    private UpgradeCheckManager upgradeChecker;
    private ClientScheduler workerHandler;
    private TaskQueue taskDispatcher;
    private TaskScheduler taskScheduler;
    private TransferDispatcher commandDispatcher;
    private UpgradeContentHandler syncHandler;
    private SyncContentHandler pingHandler;
    private AccountCache accountStore;
    private AlarmRegister storage;
    private ContactSyncer contactManager;
    private InactivityHandler fileStore;
    /**
     * Holds one PersistentStore per name from PersistentStore.buildStoreName; getStore
     * synchronizes on this map for every lookup and insert.
     */
    protected HashMap storeCache;
    private final ResourceSourceFactory serviceHost;
    private final GeneralSettings serverInfo;
    /**
     * Keys are List objects compared through List.equals, so two lists with the same elements
     * share one entry, and a list changed after being put may no longer be found.
     */
    private HashMap listMap;

    /**
     * Passed to ClientCoreProvisioningContentHandler when initialize creates it; changing it
     * afterwards has no effect on that instance.
     */
    public static int retryCount = 15;

    /**
     * Built in initialize from the default setting source; ConnectionManager receives it, and each
     * AccountStatusSupplier reads its keep-alive interval.
     */
    KeepAliveConfiguration pushHandler;

    /**
     * Builds only what needs no Looper or scheduler: the two maps, the TaskDispatcher callback
     * that submitRequest hands to the worker, and the DataSerializer. The third argument is kept
     * for getClientConfig and is read by createService for content id 257.
     */
    public ClientCore(Context context2, ResourceSourceFactory resourceSourceFactory, TelephonyAccountSettings clientConfigUnused, GeneralSettings serverInfo2) {
        this.listMap = new HashMap();
        this.storeCache = new HashMap();
        this.callback = new TaskDispatcher(this);
        this.context = context2;
        this.serviceHost = resourceSourceFactory;
        this.clientConfig = clientConfigUnused;
        this.serverInfo = serverInfo2;
        this.dbHelper = new DataSerializer(this);
    }

    /**
     * Each part is null-checked, so calling this before initialize skips the parts initialize has
     * not built.
     */
    public void stopServices() {
        if (this.upgradeChecker != null) {
            this.upgradeChecker.destroy();
        }
        if (this.accountStore != null) {
            this.accountStore.refreshAll();
        }
        if (this.taskScheduler != null) {
            this.taskScheduler.onIdle();
        }
    }

    public Context getContext() {
        return this.context;
    }

    public ContactSyncer getContactManager() {
        // Logs at SEVERE but still returns null when initialize has not yet built the
        // ContactSyncer.
        if (this.contactManager == null && Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "Z7ClientCore", "ContactManager Not intitialized");
        }
        return this.contactManager;
    }

    public DataSerializer getDbHelper() {
        return this.dbHelper;
    }

    /**
     * Creates almost every field the other methods read, so it must run once after the
     * constructor. It builds the scheduler side first, then the connection stack, then registers
     * content handlers, opens every cached account, and finally schedules pruning, log rolling and
     * the upgrade check.
     */
    public final void initialize(Looper looper, TaskScheduler taskScheduler2, ServiceStatus serviceStatus) {
        this.workerHandler = new ClientScheduler(looper, this);
        SettingResolver loadable = this.serviceHost.createDefaultSource();
        UpgradeConfiguration upgradeConfiguration = new UpgradeConfiguration(loadable);
        // Created before ConnectionManager, which takes it as a constructor argument.
        this.pushHandler = new KeepAliveConfiguration(loadable);
        this.taskScheduler = taskScheduler2;
        this.taskScheduler.setService(serviceStatus);
        this.taskScheduler.setUpgradeGate(upgradeConfiguration);
        // AlarmRegister and InactivityHandler both use the task scheduler's handler; fileStore is
        // later shared with ConnectionManager, every endpoint from createEndpoint, and the instant
        // messaging store.
        this.storage = new AlarmRegister(this.context, this.taskScheduler.getHandler());
        this.fileStore = new InactivityHandler(this.taskScheduler.getHandler(), this.storage);
        this.connectionController = new ConnectionManager(this, taskScheduler2, serviceStatus, this.context, this.pushHandler, this.fileStore);
        this.taskDispatcher = new TaskQueue(looper, serviceStatus, this.connectionController);
        this.requestFactory = new EndpointConnectionManager(this.connectionController);
        this.accountStore = new AccountCache(this);
        // Assigned before the multiplexer is built, because the multiplexer takes it as an
        // argument.
        secretStore = new TransportSettings(this, this.context);
        setupDefaultPreferences();
        ActivityTrackingMultiplexer multiplexer = new ActivityTrackingMultiplexer(this.connectionController, null, null, secretStore);
        multiplexer.setShortTimeout(44000);
        multiplexer.setKeepAliveInterval(135000);
        multiplexer.setSessionTimeout(1800000);
        multiplexer.setActivityMonitor(serviceStatus);
        this.connectionController.initialize(this.serverInfo, multiplexer);
        // The session handed to setIdleListener is read only after connectionController.initialize
        // has been given this multiplexer.
        multiplexer.setIdleListener(this.connectionController.getSession());
        this.syncScheduler = new ClientCoreProvisioningContentHandler(this, taskScheduler2, multiplexer, secretStore, retryCount);
        this.pingHandler = new SyncContentHandler(this, multiplexer, upgradeConfiguration);
        this.settingsHandler = new ResourceContentHandler(this, taskScheduler2, multiplexer);
        this.syncHandler = new UpgradeContentHandler(this, taskScheduler2, multiplexer, upgradeConfiguration);
        this.commandDispatcher = new SyncRecord(multiplexer);
        // Adds the diagnostics provider to the handler that getOrCreateHandler returns for id 11.
        this.commandDispatcher.getOrCreateHandler((short) 11).addDataProvider(new DiagnosticDataProvider(this, this.context));
        InstantMessagingHandler instantMessagingHandler = new InstantMessagingHandler(this, this.context, multiplexer);
        this.contactManager = new ContactSyncer(this.context, taskScheduler2, this.accountStore);
        // Every handler is registered under byte 0. Content ids 256, 257, 258, 281 and 282 all go
        // to the one SyncContentHandler. Ids 256 to 258 and 282 to 284 are also the ids
        // createService builds stores for.
        multiplexer.setGlobalHandler((byte) 0, (short) 256, this.pingHandler);
        multiplexer.setGlobalHandler((byte) 0, (short) 258, this.pingHandler);
        multiplexer.setGlobalHandler((byte) 0, (short) 257, this.pingHandler);
        multiplexer.setGlobalHandler((byte) 0, (short) 281, this.pingHandler);
        multiplexer.setGlobalHandler((byte) 0, (short) 282, this.pingHandler);
        multiplexer.setGlobalHandler((byte) 0, (short) 6, this.settingsHandler);
        multiplexer.setGlobalHandler((byte) 0, (short) 7, this.syncHandler);
        multiplexer.setGlobalHandler((byte) 0, (short) 254, this.commandDispatcher);
        multiplexer.setGlobalHandler((byte) 0, (short) 261, this.contactManager);
        multiplexer.setGlobalHandler((byte) 0, (short) 283, instantMessagingHandler);
        multiplexer.setGlobalHandler((byte) 0, (short) 284, new PingHandler(this, multiplexer));
        multiplexer.setEventListener(new TransportEventListener(this));
        // time zone offset in minutes
        Matrix offset = new Matrix((short) (CommonUtils.getDefaultTimeZone().getRawOffset() / 60000));
        // Set when any cached account is an EasAccount; if none is, the stored policies are
        // cleared after the loop.
        boolean z = false;
        // The data store and service handler are opened before applyTimezoneSetting, which reads
        // getServiceHandler. Only the primary account has content 257 started here.
        for (Account2 account : this.accountStore.getAccounts()) {
            account.init2();
            account.getDataStore();
            account.openServiceHandler();
            applyTimezoneSetting(account, offset);
            if (account.isPrimaryAccount()) {
                account.startService((short) 257);
            }
            if (account instanceof EasAccount) {
                z = true;
            }
        }
        if (!z) {
            PolicyFactory.getInstance().clearPolicies();
        }
        Prefs defaultPrefs = UnsharedCommon.getDefaultPrefs();
        // Zero means no prune time has been stored yet.
        long j = defaultPrefs.getLong("prune_last_timestamp", 0);
        Task task = new Task(TaskType.PRUNE_DATA, null);
        task.setFlags(1);
        Date date = new Date();
        if (j == 0) {
            // spread the first prune over the day
            Random random = new Random();
            // nextInt(86400) gives 0 to 86,399 seconds, so the stored time lies up to one day in
            // the past. For 3,600 seconds, the task below is delayed 86,400,000 - 3,600,000 =
            // 82,800,000 ms, about 23 hours.
            j = date.getTime() - ((long) (random.nextInt(86400) * 1000));
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ClientCore", "Setting first virtual prune task time to " + new Date(j));
            }
            defaultPrefs.edit().putLong("prune_last_timestamp", j).commit();
        }
        long time = date.getTime() - j;
        // The delay is what remains of 24 hours since the stored time. It is zero once more than a
        // day has passed. If the stored time lies in the future it exceeds 24 hours: 1,000 ms
        // ahead gives 86,401,000 ms.
        long j2 = time > 86400000 ? 0 : 86400000 - time;
        this.taskScheduler.scheduleTask(task, j2);
        this.taskScheduler.submitRollLogs(this.context);
        scheduleUpgradeCheck();
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ClientCore", getDiagnosticsReport());
        }
    }

    public TelephonyAccountSettings getClientConfig() {
        return this.clientConfig;
    }

    public GeneralSettings getServerInfo() {
        return this.serverInfo;
    }

    public ResourceSourceFactory getServiceHost() {
        return this.serviceHost;
    }

    /**
     * Each call builds a new listener and keep-alive supplier for the account. An EasAccount gets
     * a ServiceEndpointState and every other account a plain EndpointState, both sharing
     * requestFactory and fileStore from initialize.
     */
    public EndpointState createEndpoint(Account2 account) {
        AccountStatusListener accountStatusListener = new AccountStatusListener(this, account);
        AccountStatusSupplier accountStatusSupplier = new AccountStatusSupplier(this);
        return account instanceof EasAccount ? new ServiceEndpointState(accountStatusListener, this.requestFactory, accountStatusSupplier, this.fileStore) : new EndpointState(accountStatusListener, this.requestFactory, accountStatusSupplier, this.fileStore);
    }

    /** The name Account2 uses for createEndpoint. */
    public EndpointState createConnection(Account2 account) {
        return createEndpoint(account);
    }

    public AccountCache getAccountStore() {
        return this.accountStore;
    }

    public ConnectionManager getConnectionController() {
        return this.connectionController;
    }

    public TransportSettings getSecretStore() {
        return secretStore;
    }

    public ClientCoreProvisioningContentHandler getSyncScheduler() {
        return this.syncScheduler;
    }

    // The names the callers use for the parts above.

    public ClientCoreProvisioningContentHandler getGateway() {
        return this.syncScheduler;
    }

    public ConnectionManager getConnectionManager() {
        return this.connectionController;
    }

    public TransportSettings getDevice() {
        return secretStore;
    }

    public TaskQueue getTaskRunner() {
        return this.taskDispatcher;
    }

    public UpgradeContentHandler getUpgradeManager() {
        return this.syncHandler;
    }

    public String getSystemInfo() {
        return getDiagnosticsReport();
    }

    public ResourceContentHandler getSettingsHandler() {
        return this.settingsHandler;
    }

    public UpgradeContentHandler getSyncHandler() {
        return this.syncHandler;
    }

    public int getPushTriggerPort() {
        return UnsharedCommon.getIntegerRes(R.integer.push_trigger_port);
    }

    /**
     * Lookup and creation happen in one synchronized block, so concurrent callers with the same
     * pair get the same ProviderPersistenceStore; this class never removes entries.
     */
    public PersistentStore getStore(int i, int i2) {
        String buildStoreName = PersistentStore.buildStoreName(i, i2);
        synchronized (this.storeCache) {
            PersistentStore persistentStore = (PersistentStore) this.storeCache.get(buildStoreName);
            if (persistentStore == null) {
                persistentStore = new ProviderPersistenceStore(this, i, i2);
                this.storeCache.put(buildStoreName, persistentStore);
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7ClientCore", "Store created and added." + buildStoreName);
                }
            }
            return persistentStore;
        }
    }

    /**
     * Builds a new store on every call, without caching. Ids 256 to 258 and 282 take the whole
     * AccountDataCache, and 257 also takes the client config's default preference; 283 and 284
     * take only its account. Any other id throws IllegalArgumentException, including 281, which
     * initialize registers.
     */
    public StoreTask createService(short s, AccountDataCache accountDataCache) {
        StoreTask clientMailSyncDataStore;
        switch (s) {
            case 256:
                clientMailSyncDataStore = new ClientMailSyncDataStore(this, accountDataCache);
                break;
            case 257:
                clientMailSyncDataStore = new CalendarSyncDataStore(this, accountDataCache, this.clientConfig.getPrefDefault());
                break;
            case 258:
                clientMailSyncDataStore = new ContactSyncStore(this, accountDataCache);
                break;
            case 282:
                clientMailSyncDataStore = new FeedDataStore(this, accountDataCache);
                break;
            case 283:
                clientMailSyncDataStore = new ClientInstantMessagingService(this, accountDataCache.getAccount(), s, this.fileStore);
                break;
            case 284:
                clientMailSyncDataStore = new PingRegistrar(this, accountDataCache.getAccount(), s);
                break;
            default:
                throw new IllegalArgumentException("Incompatible content id:" + s);
        }
        return clientMailSyncDataStore;
    }

    /**
     * Synchronized on this instance. Uses the secondary account rather than the primary and throws
     * RemoteException when the secondary id is zero or less. The store found under content id 284
     * is cast to PingRegistrar.
     */
    public synchronized PingRegistrar getImService() throws RemoteException {
        int secondaryAccountId = UnsharedCommon.getSecondaryAccountId();
        if (secondaryAccountId <= 0) {
            throw new RemoteException();
        }
        return (PingRegistrar) getClientService(secondaryAccountId, (short) 284);
    }

    /**
     * The caller names the account; the store under content id 283 is cast to
     * ClientInstantMessagingService.
     */
    public ClientInstantMessagingService getImServiceFor(int i) throws RemoteException {
        return (ClientInstantMessagingService) getClientService(i, (short) 283);
    }

    /**
     * Throws RemoteException in three cases: the account id is unknown, the account has no data
     * store, or the data store holds nothing for the content id. Only the last case logs at
     * SEVERE.
     */
    private StoreTask getClientService(int i, short s) throws RemoteException {
        Account2 account = this.accountStore.getAccount(i);
        if (account == null || account.getDataStore() == null) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ClientCore", "getClientService " + account);
            }
            throw new RemoteException();
        }
        StoreTask f = account.getDataStore().getStore(s);
        if (f != null) {
            return f;
        }
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "Z7ClientCore", "getClientService. Service not found: " + s);
        }
        throw new RemoteException();
    }

    /**
     * Errors are thrown as constants from FeedConstants. No primary account gives
     * ERROR_NO_ACCOUNT, and a missing account cache or feed store gives ERROR_PROGRAM. When z is
     * true and kindOf for 282 is not 1, an activation request is submitted before
     * ERROR_NOT_AVAILABLE is thrown; with z false that check is skipped.
     */
    public final FeedDataStore requireDatastore(boolean z) throws Address {
        int primaryAccountId = UnsharedCommon.getPrimaryAccountId();
        if (primaryAccountId <= 0) {
            throw FeedConstants.ERROR_NO_ACCOUNT;
        } else if (this.accountStore == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientCore", "SysCache not setup.");
            }
            throw FeedConstants.ERROR_PROGRAM;
        } else {
            Account2 account = this.accountStore.getAccount(primaryAccountId);
            byte b = account.kindOf((short) 282);
            if (z && b != 1) {
                // request the feed service and fail until it is available
                this.taskScheduler.submitActivateService(account, 282, 1, true);
                throw FeedConstants.ERROR_NOT_AVAILABLE;
            }
            FeedDataStore feedDataStore = (FeedDataStore) account.getDataStore().getStore((short) 282);
            if (feedDataStore != null) {
                return feedDataStore;
            }
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientCore", "Datastore not setup.");
            }
            throw FeedConstants.ERROR_PROGRAM;
        }
    }

    /**
     * Reads setting 17 of service state 0 into values[0]; when the handler is missing it logs and
     * returns without changing anything.
     */
    protected void applyTimezoneSetting(Account2 account2, Matrix matrix) {
        SettingsHandler2 handler = account2.getServiceHandler().findServiceState((short) 0);
        if (handler == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientCore", "Missing settings handler for acconut " + account2.accountId);
            }
            return;
        }
        Object[] values = new Object[1];
        handler.getFlagged(new Setting((short) 0, 0, 17), values, new short[1]);
        // push the offset to the account only when it changed
        if (!matrix.isSameAs((Matrix) values[0])) {
            // stage records the new offset on the account's connector 0, and the sync submitted
            // next carries only that connector.
            account2.getServiceConnector((short) 0).stage(0, 17, matrix, false);
            Vector vector = new Vector();
            vector.addElement(account2.getServiceConnector((short) 0));
            this.taskScheduler.submitSettingSync(vector);
        }
    }

    /**
     * Each value is written only when its key is absent, so values the user changed survive later
     * runs. Log and alert defaults go to UnsharedCommon's Prefs; attachment defaults go to
     * Android's default SharedPreferences.
     */
    protected void setupDefaultPreferences() {
        Resources resources = this.context.getResources();
        Prefs defaultPrefs = UnsharedCommon.getDefaultPrefs();
        // Stored as a string, so a resource value of 3 becomes "3".
        putStringIfAbsent(defaultPrefs, "list_log_level", "" + resources.getInteger(R.integer.settings_default_log_level));
        // True only when the resource integer is exactly 1.
        putBooleanIfAbsent(defaultPrefs, "checkbox_allow_log_download", resources.getInteger(R.integer.settings_allow_log_transfer) == 1);
        putBooleanIfAbsent(defaultPrefs, "checkbox_beep", true);
        putBooleanIfAbsent(defaultPrefs, "checkbox_vibrate", false);
        putBooleanIfAbsent(defaultPrefs, "checkbox_visual", true);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        putBooleanIfAbsent(defaultSharedPreferences, "checkbox_save_attachments_without_file_browser", true);
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String string = resources.getString(R.string.prefs_email_default_path_value);
        // Joins the two paths with one separator when the resource lacks a leading one: "/sdcard"
        // with "x" and "/sdcard" with "/x" both give "/sdcard/x".
        String str = (!string.startsWith(File.separator) ? absolutePath + File.separator : absolutePath) + string;
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ClientCore", "Setting default attachment folder to " + str);
        }
        try {
            // The result of mkdirs is ignored and a SecurityException is only logged; the path
            // preference below is written whether or not the folder exists.
            new File(str).mkdirs();
        } catch (SecurityException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ClientCore", "Failed to create default attachment folder " + str, e);
            }
        }
        putStringIfAbsent(defaultSharedPreferences, "edittext_default_path_to_save_attachments", str);
    }

    public boolean isConnected() {
        return this.connectionController.isConnected();
    }

    /**
     * The four put...IfAbsent helpers differ only in store and value type; each commits a separate
     * edit per key.
     */
    private void putBooleanIfAbsent(Prefs prefs, String str, boolean z) {
        if (!prefs.contains(str)) {
            prefs.edit().putBoolean(str, z).commit();
        }
    }

    private void putStringIfAbsent(Prefs prefs, String str, String str2) {
        if (!prefs.contains(str)) {
            prefs.edit().putString(str, str2).commit();
        }
    }

    private void putBooleanIfAbsent(SharedPreferences sharedPreferences, String str, boolean z) {
        if (!sharedPreferences.contains(str)) {
            sharedPreferences.edit().putBoolean(str, z).commit();
        }
    }

    private void putStringIfAbsent(SharedPreferences sharedPreferences, String str, String str2) {
        if (!sharedPreferences.contains(str)) {
            sharedPreferences.edit().putString(str, str2).commit();
        }
    }

    /**
     * divideMessage splits text too long for one SMS. A single part goes as a plain text message,
     * several parts as one multipart send. No sent or delivery intents are passed, and the method
     * returns true whenever it does not throw.
     */
    public boolean sendSms(String str, String str2) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList divideMessage = smsManager.divideMessage(str2);
        if (divideMessage.size() == 1) {
            smsManager.sendTextMessage(str, null, str2, null, null);
        } else {
            smsManager.sendMultipartTextMessage(str, null, divideMessage, null, null);
        }
        return true;
    }

    public TripleDesCipher getSelectedFolder() {
        return this.selectedFolder;
    }

    public void setSelectedFolder(String str) {
        if (TextUtils.isEmpty(str)) {
            this.selectedFolder = null;
        } else {
            this.selectedFolder = new TripleDesCipher(str);
        }
        // The insert runs in both branches, with str appended to EmailContract.encUri.
        this.context.getContentResolver().insert(Uri.withAppendedPath(EmailContract.encUri, str), null);
    }

    public void putListHandler(List list, ListPair listPair) {
        this.listMap.put(list, listPair);
    }

    /** The name ConnectorsResultListener uses for getListHandler. */
    public ListPair getConnectors(List list) {
        return getListHandler(list);
    }

    public ListPair getListHandler(List list) {
        // Returns null both for a null list and for a list with no entry.
        return list == null ? null : (ListPair) this.listMap.get(list);
    }

    private void scheduleUpgradeCheck() {
        long currentTimeMillis;
        long j;
        long j2;
        long j3 = UnsharedCommon.getDefaultPrefs().getLong("upgrade_last_check", 0);
        long currentTimeMillis2 = System.currentTimeMillis();
        // On the first run the current time is stored as the last check, so the first check waits
        // a full interval.
        if (j3 == 0) {
            UnsharedCommon.getDefaultPrefs().edit().putLong("upgrade_last_check", currentTimeMillis2).commit();
            currentTimeMillis = currentTimeMillis2;
        } else {
            currentTimeMillis = j3;
        }
        long integerRes = (long) UnsharedCommon.getIntegerRes(R.integer.settings_upgrade_check_interval_min);
        // A zero resource falls back to 90,000,000 ms, which the log below prints as 1500 minutes.
        // Otherwise minutes become milliseconds, so 60 gives 3,600,000.
        if (integerRes == 0) {
            j = 90000000L;
        } else {
            j = 60000 * integerRes;
        }
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ClientCore", "Upgrade check interval is " + ((j / 60) / 1000) + " minutes");
        }
        // The delay is the rest of the interval since the last check, or zero once the check is
        // overdue. With a 60-minute interval and a check 20 minutes ago, the delay is 2,400,000
        // ms.
        if (currentTimeMillis2 - currentTimeMillis >= j) {
            j2 = 0;
        } else {
            j2 = j - (currentTimeMillis2 - currentTimeMillis);
        }
        // Each call replaces the field with a new UpgradeCheckManager; stopServices destroys
        // whichever one it holds.
        this.upgradeChecker = new UpgradeCheckManager(this.taskScheduler, this.storage, this.serverInfo);
        this.upgradeChecker.schedule(j2);
    }

    public ResultCode submitRequest(Z7ClientTask task) {
        return submitRequest(task, 0);
    }

    /**
     * A task already marked running is reported OK without being scheduled again. Otherwise it is
     * marked running before workerHandler.schedule gets the callback, the task and the delay i.
     * FAILED is returned only when schedule returns false.
     */
    public ResultCode submitRequest(Z7ClientTask task, int i) {
        ResultCode result = ResultCode.FAILED;
        if (task.isRunning()) {
            return ResultCode.OK;
        }
        task.setRunning(true);
        if (this.workerHandler.schedule(this.callback, task, i)) {
            return ResultCode.OK;
        }
        return result;
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the hex string is turned into bytes and
     * decrypted with the key from the static secretStore. A null result from Crypto.decrypt yields
     * an empty string, and the decrypted bytes become a String in the platform default charset.
     */
    public String decryptField(String str) {
        byte[] decrypt;
        byte[] key = secretStore.getKey();
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        byte[] hexToBytes = TextCodec.hexToBytes(str);
        decrypt = Crypto.decrypt(key, hexToBytes);
        if (decrypt == null) {
            return "";
        }
        return new String(decrypt);
    }

    public String getDiagnosticsReport() {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sb.append("Z7 client information, generated at ").append(simpleDateFormat.format(new Date())).append(":\n");
        sb.append("Version: ").append(this.context.getResources().getString(R.string.general_binary_version)).append("\n");
        sb.append("Brand: ").append(this.serverInfo.getBrandId()).append("\n");
        TransportAddress d = getSecretStore().getAddress();
        sb.append("7TP address: ").append(d.toString()).append("\n");
        String relayAddress = this.serverInfo.getRelayAddress();
        int relayPort = this.serverInfo.getRelayPort();
        sb.append("Relay address: ").append(relayAddress).append(":").append(relayPort).append("\n");
        sb.append("GSD URL: ").append(this.serverInfo.getGsdAddress()).append("\n");
        sb.append("Phone locale: ").append(Locale.getDefault()).append("\n");
        sb.append("Phone model: ").append(android.os.Build.MODEL).append("\n");
        sb.append("Phone OS version: ").append(android.os.Build.VERSION.RELEASE).append("\n");
        sb.append("Feed/SNS Service Date: 2010-08-10").append("\n");
        sb.append("Accounts:\n");
        // Cursor indices below follow this order: 0 name, 1 user_name, 2 endpoint, 3 email, 4
        // status, 5 status2, 6 scope, 7 account_id, 8 mode. status2 holds the 1 or 0 that
        // AccountStatusListener writes.
        String[] strArr = {"name", "user_name", "endpoint", "email", "status", "status2", "scope", "account_id", "mode"};
        Cursor query = this.context.getContentResolver().query(AccountContract.accountsUri, strArr, null, null, null);
        // A null cursor leaves only the header lines; a non-null cursor is closed in the finally
        // block even if a read throws.
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    do {
                        // scope 5 marks an IM account
                        boolean z = false;
                        if (query.getInt(6) == 5) {
                            z = true;
                        }
                        sb.append("  Account id ").append(query.getInt(7)).append(", connector 7TP ").append(query.getString(2)).append(": ").append(query.getString(0));
                        // IM rows show user_name in the brackets, and other rows show email.
                        sb.append(" (").append(query.getString(z ? 1 : 3)).append(")");
                        sb.append(", status: ").append(query.getInt(4)).append(", is account online ").append(query.getInt(5));
                        if (z) {
                            sb.append(", IM");
                        } else {
                            sb.append(", Email: Scope: ").append(query.getInt(6)).append(", Type: ").append(query.getInt(8));
                        }
                        sb.append("\n");
                    } while (query.moveToNext());
                }
            } finally {
                query.close();
            }
        }
        return sb.toString();
    }

    public TaskQueue getTaskDispatcher() {
        return this.taskDispatcher;
    }

    public TaskScheduler getTaskQueue() {
        return this.taskScheduler;
    }

    /**
     * Returns null rather than an empty list when there is no account cache or no account
     * qualifies; accounts whose accountStatus is 5 are skipped.
     */
    public List getEasAccounts() {
        ArrayList arrayList = null;
        AccountCache accountStore2 = getAccountStore();
        if (accountStore2 == null) {
            return null;
        }
        for (Account2 account : accountStore2.values()) {
            if (account.accountStatus != 5 && (account instanceof EasAccount)) {
                if (arrayList == null) {
                    arrayList = new ArrayList();
                }
                arrayList.add((EasAccount) account);
            }
        }
        return arrayList;
    }
}
