package com.pelvitec.Z7.app;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.client.account.AccountManager2;
import com.pelvitec.Z7.client.quiettime.QuietTimeManager;
import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.service.ResourceSourceFactory;
import com.pelvitec.Z7.service.settings.GeneralSettingsImpl;
import com.pelvitec.Z7.service.settings.TelephonyAccountSettings;
import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.Z7.service2.ServiceProvider;
import com.pelvitec.Z7.service2.ServiceReadyCallback;
import com.pelvitec.Z7.a.im.ImServiceRequest;
import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Singleton instance of Z7 client Allocates all objects related to Z7 client
 */
public class Z7App extends Application {

	/**
	 * Bound to the connection built by Z7ServiceConnector; every client query about service state
	 * reads this holder.
	 */
	private com.pelvitec.Z7.service2.ServiceHolder primaryChannel;
	/**
	 * Bound to the IM connector, which itself wraps the primary connector, so it depends on the
	 * same service binding.
	 */
	private com.pelvitec.Z7.service2.ServiceHolder secondaryChannel;
	private com.pelvitec.Z7.service2.ServiceProvider requestDispatcher;
	private com.pelvitec.Z7.client.account.AccountManager2 accountManager;
	private com.pelvitec.Z7.client.quiettime.QuietTimeManager clientController;

    private com.pelvitec.contacts.ClientCore service;
	private HandlerThread uiThread;
	
	/**
	 * -1 means "not yet initialized in any process"; set once to the first caller's PID.
	 */
	private int clientPid = -1;
	private int servicePid = -1;

	/**
	 * Assigned in onCreate, so it is null until the platform creates the Application object.
	 */
	private static Z7App instance;

	/**
	 * Use app instance to access Z7 client components
	 * 
	 * @return component access point
	 */
	public static Z7App getInstance() {
		// Static initializers or code running before Application.onCreate would see null here, so
		// fail loudly instead of returning null.
		if (instance == null) {
			throw new IllegalStateException(
					"Application not initialized - should not be called from static context");
		}
		return instance;
	}
	
	/**
	 * Set singleton instance
	 */
	@Override
	public void onCreate() {
		// Must be set before any other work so that components created during startup can call
		// getInstance().
		instance = this;
		Z7Logger.initialize(this);
		if (Z7Logger.isLoggable(Level.FINEST))
			Z7Logger.log(Level.FINEST, "Z7App", "onCreate()");
		super.onCreate();
	}


	@Override
	public void onTerminate() {
		if (Z7Logger.isLoggable(Level.FINEST))
			Z7Logger.log(Level.FINEST, "Z7App", "onTerminate");
		super.onTerminate();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// -- SERVICE PROCESS SPECIFIC --

	/**
	 * Get reference to the core service implementation
	 */
    public com.pelvitec.contacts.ClientCore getService() {
		// Lazily builds the service-side objects on first access; later calls reuse them.
		initServiceProcess();
		return this.service;
	}

	/**
	 * Initialize objects related to service process
	 */
	private void initServiceProcess() {
		// Service and client objects are kept apart by PID so that one Application class can serve
		// both processes without building the other side's objects.
		int pid = Process.myPid();
		// First caller claims the service role; a later caller from a different PID only gets a
		// log entry and still receives the existing service reference.
		if (this.servicePid == -1) {
			this.servicePid = pid;
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "Z7App",
						"Initializing service process [PID:" + this.servicePid
								+ "].");
			// Override properties must be loaded before the factories below read them; an empty
			// set means defaults only.
			Properties overrideProperties = new Properties();
			loadOverrideProperties(overrideProperties);
			Context context = getApplicationContext();
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ResourceSourceFactory resourceSourceFactory = new ResourceSourceFactory(
					context, overrideProperties);

			TelephonyAccountSettings telephonyAccountSettings = new TelephonyAccountSettings(
					telephonyManager, overrideProperties);

			GeneralSettingsImpl generalSettings = new GeneralSettingsImpl(
					resourceSourceFactory.createDefaultSource());

            this.service = new com.pelvitec.contacts.ClientCore(context,
					resourceSourceFactory, telephonyAccountSettings,
					generalSettings);
		} else if (pid != this.servicePid) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger
						.log(
								Level.SEVERE,
								"Z7App",
								"Another process [PID:"
										+ pid
										+ "] is trying to initialize service [PID:"
										+ this.servicePid
										+ "] specific objects.");
			}
		}
	}

	/**
	 * Load override properties from external storage
	 * 
	 * @param overrideProperties
	 *            container for override properties
	 */
	private synchronized void loadOverrideProperties(
			Properties overrideProperties) {
		// Overrides apply only in debug builds; with debug_mode 0 the properties stay empty.
		if (getApplicationContext().getResources().getInteger(
				R.integer.debug_mode) == 0)
			return;
		// The override file is read only before any account exists, so settings cannot change
		// under an account that is already configured.
		if (!UnsharedCommon.hasAccounts(this)) {
			if (CommonUtils.isExternalStorageReadable()) {
				File overrideFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/z7logs", "Z7.txt");

				if (overrideFile.canRead()) {
					if (Z7Logger.isLoggable(Level.INFO))
						Z7Logger.log(Level.INFO, "Z7App",
								"Reading override properties from Z7.txt");
					FileInputStream fileIn = null;
					try {
						fileIn = new FileInputStream(overrideFile);
						// Properties.load merges keys into the given object; a partial read before
						// an IOException leaves whatever keys were already parsed.
						overrideProperties.load(fileIn);
						for (Map.Entry<Object, Object> pair : overrideProperties
								.entrySet()) {
							if (Z7Logger.isLoggable(Level.INFO))
								Z7Logger.log(Level.INFO, "Z7App",
										"Overriding property " + pair.getKey()
												+ " with value "
												+ pair.getValue());
						}
					} catch (IOException ex) {
						if (Z7Logger.isLoggable(Level.SEVERE))
							Z7Logger.logThrown(Level.SEVERE, "Z7App",
									"could not read system override properties",
									ex);
					}finally {
						if (fileIn != null) {
							try {
								// Close errors are ignored because the properties have already
								// been read by this point.
								fileIn.close();
							} catch (Exception ex) {}
						}
					}

				} else {
					if (Z7Logger.isLoggable(Level.INFO))
						Z7Logger
								.log(Level.INFO, "Z7App",
										"Unable to read override properties from "
												+ overrideFile);
				}
			} else {
				if (Z7Logger.isLoggable(Level.INFO))
					Z7Logger
							.log(Level.INFO, "Z7App",
									"Unable to read override properties, no sd card available.");
			}
		} else {
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "Z7App",
						"Has account already, skipping Z7.txt");
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// -- CLIENT PROCESS SPECIFIC --

	/**
	 * Initialize objects related to client process
	 */
	private void initClientProcess() {
		int pid = Process.myPid();
		// Same one-time claim as initServiceProcess: the first PID builds the client objects, and
		// other PIDs only log.
		if (this.clientPid == -1) {
			this.clientPid = pid;
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "Z7App",
						"Initializing client process application [PID:"
								+ this.clientPid + "].");

			// Dedicated looper for the dispatcher and alarm handler, so their work stays off the
			// main thread.
			this.uiThread = new HandlerThread("Z7.uiAction");
			this.uiThread.start();

			Context context = getApplicationContext();

			com.pelvitec.Z7.service2.Z7ServiceConnector serviceConnector = new com.pelvitec.Z7.service2.Z7ServiceConnector(
					context);
			// The IM connector is given the main connector, so serviceConnector must be created
			// first.
			com.pelvitec.Z7.service2.ImServiceConnector imConnector = new com.pelvitec.Z7.service2.ImServiceConnector(
					context, serviceConnector);

			this.primaryChannel = new com.pelvitec.Z7.service2.ServiceHolder(context,
					serviceConnector);

			this.secondaryChannel = new com.pelvitec.Z7.service2.ServiceHolder(context,
					imConnector);

			// Depends on both holders and the ui looper; this order of construction is required.
			this.requestDispatcher = new com.pelvitec.Z7.service2.ServiceProvider(context,
					this.uiThread.getLooper(), this.primaryChannel,
					this.secondaryChannel);

			this.accountManager = new com.pelvitec.Z7.client.account.AccountManager2(context,
					this.requestDispatcher);
			// The alarm handler runs on the same uiThread looper as the dispatcher.
			this.clientController = new com.pelvitec.Z7.client.quiettime.QuietTimeManager(
					new AlarmRegister(context, new Handler(this.uiThread
							.getLooper())), this.accountManager, context);

		} else if (pid != this.clientPid) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "Z7App",
						"Another process [PID:" + pid
								+ "] is trying to initialize client [PID:"
								+ this.clientPid + "] specific objects.");
			}
		}
	}

	/**
	 * Add listener for change of state of service connection
	 * 
	 * @param activityHandler
	 *            UI handler
	 * @param stateChangeCallback
	 *            notification about state called in UI thread
	 */
	public void addPrimaryListener(Handler activityHandler,
			RemoteResultCallback stateChangeCallback) {
		initClientProcess();
		// The primary callback is wrapped in a ServiceReadyCallback; the secondary listener below
		// is passed through unwrapped.
		this.primaryChannel.sendWhenBound(activityHandler, new ServiceReadyCallback(this.primaryChannel,
						stateChangeCallback));
	}

	/**
	 * Add listener for change of state of IM service connection
	 * 
	 * @param activityHandler
	 *            UI handler
	 * @param stateChangeCallback
	 *            notification about state called in UI thread
	 */
	public void addSecondaryListener(Handler activityHandler,
			RemoteResultCallback stateChangeCallback) {
		initClientProcess();
		this.secondaryChannel.sendWhenBound(activityHandler, stateChangeCallback);
	}

	/**
	 * Request service to sign out from IM service
	 * 
	 * @param accountId
	 *            account ID
	 * @param machineState
	 *            state to be set after sign out
	 */
	public void signOutAccount(int accountId, String machineState) {
		initClientProcess();
		InstantMessagingService imService = this.requestDispatcher
				.getImService(accountId);
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "Z7App", "Signing out from account "
					+ accountId);
		// Request code 7 with the given machine state; the flag is false.
		ImServiceRequest request = new ImServiceRequest(
				7, machineState, false);
		imService.publishPresence(request, null);
	}

	/**
	 * Register callback for notifications from Z7 client Presumes UI thread
	 * 
	 * @param acb
	 *            callback with UI thread handler
	 */
	public void registerCallback(AppCallback acb) {
		// Uses the handler carried by the callback, so this assumes acb.handler was
		// created on the intended thread.
		registerCallback(acb, acb.handler);
	}

	/**
	 * Register callback for notifications from Z7 client
	 * 
	 * @param acb
	 *            callback
	 * @param cbh
	 *            callback handler
	 */
	public void registerCallback(AppCallback acb, Handler cbh) {
		RemoteResultCallback rcb = new RegisterCallbackAction(this, acb);
		addPrimaryListener(cbh, rcb);
	}

	/**
	 * Register UI callback for notifications from Z7 client Presumes UI thread
	 * 
	 * @param acb
	 *            callback with UI thread handler
	 */
	public void registerUiCallback(AppCallback acb) {
		registerUiCallback(acb, acb.handler);
	}

	/**
	 * Register UI callback for notifications from Z7 client
	 * 
	 * @param acb
	 *            callback
	 * @param cbh
	 *            callback handler
	 */
	public void registerUiCallback(AppCallback acb, Handler cbh) {
		RemoteResultCallback rcb = new RegisterCallbackAction(this, acb);
		addPrimaryListener(cbh, rcb);
	}

	/**
	 * Check whether service has sign in properly to Z7 network
	 * 
	 * @return sign in state
	 */
	public boolean isLoggedIn() {
		initClientProcess();
		boolean loggedIn = false;
		try {
			if (this.primaryChannel.isConnected()) {
				// Only queried while connected; a RemoteException leaves the result false, and it
				// is not logged.
				Z7RemoteService service = (Z7RemoteService) this.primaryChannel
						.getService();
				loggedIn = service.isRunning();
			}
		} catch (RemoteException ex) {
		}
		return loggedIn;
	}

	/**
	 * Check whether IM service is connected
	 * 
	 * @return IM connection state
	 */
	public boolean isImConnected() {
		initClientProcess();
		return this.secondaryChannel.isConnected();
	}

	/**
	 * Check whether service has connected
	 * 
	 * @return service state
	 */
	public boolean isServiceConnected() {
		initClientProcess();
		return this.primaryChannel.isConnected();
	}

	/**
	 * Check whether the service reports a connection
	 * 
	 * @return connection state
	 */
	public boolean isAccountValid() {
		initClientProcess();
		boolean connected = false;
		try {
			if (this.primaryChannel.isConnected()) {
				Z7RemoteService service = (Z7RemoteService) this.primaryChannel
						.getService();
				connected = service.isConnected();
			}
		} catch (RemoteException ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "Z7App", ex.getMessage(), ex);
			}
		}
		return connected;
	}

	/**
	 * Check whether the service reports being busy
	 * 
	 * @return busy state
	 */
	public boolean isAccountActive() {
		initClientProcess();
		boolean busy = false;
		try {
			if (this.primaryChannel.isConnected()) {
				Z7RemoteService service = (Z7RemoteService) this.primaryChannel
						.getService();
				busy = service.isBusy();
			}
		} catch (RemoteException ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "Z7App", ex.getMessage(), ex);
			}
		}

		return busy;
	}

	/**
	 * Get service interface for IM service
	 * 
	 * @return interface for accessing IM state
	 */
	public InstantMessagingApi getImStatus() {
		initClientProcess();
		return (InstantMessagingApi) this.secondaryChannel
				.getService();
	}

	/**
	 * Get reference to service holder proxy object
	 * 
	 * @return service holder
	 */
	public Z7RemoteService getServiceInterface() {
		initClientProcess();
		// Reading the service from the holder is also what reconnect() relies on to start a
		// rebind.
		return (Z7RemoteService) this.primaryChannel.getService();
	}

	/**
	 * Reconnect service
	 */
	public void reconnect() {
		initClientProcess();
		this.primaryChannel.getService();
	}

	/**
	 * Access UI looper
	 * 
	 * @return UI thread looper
	 */
	public Looper getUiLooper() {
		initClientProcess();
		return this.uiThread.getLooper();
	}

	/**
	 * Access account manager
	 * 
	 * @return account manager
	 */
    public AccountManager2 getAccountManager() {
		initClientProcess();
		return this.accountManager;
	}

	/**
	 * Access request dispatcher/service provider
	 * 
	 * @return service provider
	 */
    public ServiceProvider getRequestDispatcher() {
		initClientProcess();
		return this.requestDispatcher;
	}

	/**
	 * Access client controller
	 * 
	 * @return quiet time manager
	 */
    public QuietTimeManager getClientController() {
		initClientProcess();
		return this.clientController;
	}

	/**
	 * Sign out from all IM accounts
	 * 
	 */
	public void signOutAllAccounts() {
		// Filter string "scope=5"; only rows with scope 5 are signed out.
		String arg = "scope=" + String.valueOf(5);
		Cursor c = getContentResolver().query(
				AccountContract.accountsUri,
				new String[] { "account_id",
						"im_status",
						"scope" }, arg, null, null);

		try {
			if (c.moveToFirst()) {
				do {
					// Columns 0 and 1 follow the projection order: account_id, then im_status as
					// the machine state.
					signOutAccount(c.getInt(0), c.getString(1));
				} while (c.moveToNext());
			}
		} catch (Exception ex) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(
						Level.SEVERE,
						"Z7App",
						"Error while signing out from all IM accounts",
						ex);
			}
		} finally {
			// A null cursor throws inside the try block; this null check only protects the close.
			if (c != null)
				c.close();
		}
	}
}
