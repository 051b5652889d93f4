/*
 * Runs the client's relay connection as a message-driven state machine on its own HandlerThread.
 * Public calls and timer tasks post WHAT_* messages, and handleMessage processes them in turn,
 * ending in connect(), closeConnection() or a step of MSISDN validation. ConnectionStatus holds
 * the link state that these steps share. InactivityCallback timers drive the reconnect backoff,
 * validation timeout, periodic revalidation, dynamic configuration and deferred disconnects.
 * initialize() must run before any message other than WHAT_CONNECTION_STATE_CHANGE is processed,
 * and start() enables automatic reconnects. The normal chain is connect, relay registration,
 * dynamic config, validation check, then validation completed.
 */
package com.pelvitec.contacts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelvitec.Z7.common.util.ValueHolder;
import com.pelvitec.Z7.common.preference.SettingResolver;
import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.client.quiettime.RetryBackoff;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.LockingCallback;
import com.pelvitec.Z7.service.ServicePointDiscoverer;
import com.pelvitec.Z7.service.ServiceStatus;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.settings.GeneralSettings;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.provisioning.ActivityTrackingMultiplexer;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.config.ConfigCallback;
import com.pelvitec.config.ConfigManager;
import com.pelvitec.connection.ClientConnection;
import com.pelvitec.connection.ConnectionListener;
import com.pelvitec.connection.ConnectionStatus;
import com.pelvitec.connection.KeepAliveConfiguration;
import com.pelvitec.connection.KeepAliveManager;
import com.pelvitec.connection.TransportConnection;
import com.pelvitec.connection.validation.ConnectionValidationState;
import com.pelvitec.connection.validation.MsisdnSettings;
import com.pelvitec.connection.validation.ValidationListener;
import com.pelvitec.inactivity.InactivityCallback;
import com.pelvitec.inactivity.InactivityHandler;

import java.util.logging.Level;

/**
 * Drives the connection state to the relay server.
 */
public class ConnectionManager implements Handler.Callback, ConfigCallback, ValidationListener, ConnectionListener {
  static final String TAG = "Z7ClientConnectionManager";

  /* What values */
  final static int WHAT_RECONNECT = 1;
  final static int WHAT_CONNECT = 6;
  final static int WHAT_DISCONNECT = 9;
  final static int WHAT_ORPHANS_CLEARED = 10;
  final static int WHAT_STATE_DISCONNECTED = 11;
  final static int WHAT_CONNECTION_GLITCH = 14;
  final static int WHAT_CONNECTION_STATE_CHANGE = 17;
  final static int WHAT_RESOLVE_DNS = 18;

      /** obj - error or null*/
  final static int WHAT_RELAY_REGISTRATION = 20;
  final static int WHAT_SOCKET_TIMEOUT = 21;
  final static int WHAT_DYNAMIC_CONFIG_UPDATED = 22;

  final static int WHAT_CHECK_VALIDATION = 24;
  final static int WHAT_VALIDATION_STARTED = 25;
  final static int WHAT_VALIDATION_COMPLETED = 26;
  final static int WHAT_VALIDATION_TIMEOUT = 27;

  final static int WHAT_KEEP_ALIVE = 40;

  final static int WHAT_INCOMING_DATA = 43;

  /**
   * Held around some transportStatus checks, such as isConnected() and requestConnection(), which
   * public callers may invoke from outside the handler thread.
   */
  private final Object stateLock = new Object();

  // state
  private boolean blocked;

  /** Last reported network type */
  private NetworkType connectionState = NetworkType.NOT_CONNECTED;

  /** A deferred disconnect is scheduled on the connection inactivity timer */
  private boolean validationPending;

  /**
   * True only while a WHAT_DISCONNECT with arg1 == 1 is being handled; isSilentlyDisconnected()
   * reads it.
   */
  private boolean silentDisconnect;

  /**
   * Set once initialize() has created the relay session.
   */
  private volatile boolean initialized = false;

  /**
   * Set after successful relay registration.
   */
  protected long lastRegistrationTime = -1;

  /**
   * Tracks the current connection state of the client. Controls
   * the continuation of the connection process.
   */
  ConnectionStatus transportStatus = new ConnectionStatus();

  /** Provides reconnect timeout values. */
  final RetryBackoff reconnectPolicy = new RetryBackoff();

  /** Active between start() and stop() */
  private boolean started = false;

  /**
   * Its idle and active states gate automatic reconnects and connects triggered by incoming
   * messages; the handler pauses, resumes, suspends and resets it.
   */
  private SessionState keepAliveMonitor = new SessionState(this);

  private final InactivityHandler inactivityHandler;

  private final MsisdnSettings settings;

  protected Handler handler;

  private TransportConnection relaySession;

  KeepAliveManager sessionTransport;

  private ServicePointDiscoverer serviceAgent;

  ConfigManager registrationManager;

  ConnectionValidationState msisdnValidator;

  private ClientConnection relayAuth;

  final KeepAliveConfiguration relayContext;

  /**
   * Each timer is created from inactivityHandler in the constructor and is paired with a value
   * source and a task; resetTimer() rearms it and cancel() stops it.
   */
  final InactivityCallback dynamicConfigTrigger;
  private final InactivityCallback validationTimeoutTrigger;
  final InactivityCallback reconnectTrigger;
  private final InactivityCallback revalidationTrigger;
  final InactivityCallback inactivityTrigger;
  /**
   * Runs DisconnectTask, so disconnect(false) closes the link only after the inactivity timeout
   * supplied by ValidationTimeoutProvider.
   */
  private InactivityCallback connectionInactivityTrigger;

  ServiceStatus serviceManager;

  public ConnectionManager(ClientCore clientCore, TaskScheduler scheduler,
                           ServiceStatus serviceManager,
						   Context context,
                           KeepAliveConfiguration relayContext,
                           InactivityHandler inactivityHandler) {

    this.inactivityHandler = inactivityHandler;
    this.serviceManager = serviceManager;

    SettingResolver prefs = clientCore.getServiceHost().createDefaultSource();
    this.settings = new MsisdnSettings(prefs);
    this.relayContext = relayContext;

    // A dedicated HandlerThread processes every message handled below in sequence; the handler's
    // callback wraps this manager in a LockingCallback.
    HandlerThread thread = new HandlerThread("Z7ClientConnectionManager");
    thread.start();
    handler = new Handler(thread.getLooper(), new LockingCallback(serviceManager, this));
    serviceAgent = new ServicePointDiscoverer(clientCore);
    registrationManager = new ConfigManager(clientCore, handler, this, settings, relayContext);
    msisdnValidator = new ConnectionValidationState(clientCore, settings, scheduler);
    // Validation results come back through onConnectionAllowed and onConnectionBlocked.
    msisdnValidator.addListener(this);

    // Link state changes reach onConnected and onDisconnected of this class.
    transportStatus.addListener(this);

    dynamicConfigTrigger = inactivityHandler.createCallback("dynamicConfiguration",
        new DynamicConfigProvider(this), new ConfigUpdateTask(this));

    // Kept stopped at construction; it is first armed by onConfigResult, onConfigFailed or a retry
    // from ConfigUpdateTask.
    dynamicConfigTrigger.cancel();

    // The wait is read from getWaitMillis() once, here at construction.
    validationTimeoutTrigger = inactivityHandler.createCallback("validationTimeout",
        new ValueHolder<Long>(msisdnValidator.getWaitMillis()), new SendMessage27Task(this));

    // The reconnect delay comes from reconnectPolicy, which ConnectionEventListener.onDisconnected
    // resets.
    reconnectTrigger = inactivityHandler.createCallback("reconnectHandler",
        reconnectPolicy, new SendMessage1Task(this));

    revalidationTrigger = inactivityHandler.createCallback("periodicRevalidation",
        new ServerTimeSupplier(this), new PeriodicCheckTask(this));

    inactivityTrigger = inactivityHandler.addCallback("inactivityTrigger",
        new InactivityTimeoutSupplier(this), new ResumeTask(this), relayContext.isPushEnabled());

    connectionInactivityTrigger = inactivityHandler.addCallback("connectionInactivity",
        new ValidationTimeoutProvider(this, relayContext), new DisconnectTask(this), false);
  }

  @Override
  public boolean handleMessage(Message message) {

    // Until initialize() has created relaySession, every message except a connection state change
    // is logged and reported as unhandled by returning false. State changes are let through so
    // connectionState stays current.
    if (this.relaySession == null && message.what != WHAT_CONNECTION_STATE_CHANGE) {
      if (Z7Logger.isLoggable(Level.WARNING)) {
        Z7Logger.log(Level.WARNING, TAG, "Not processing requests while service is not yet ready: " + message.what);
      }
      return false;
    }

    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, TAG, "handleMessage" + message);
    }
    switch (message.what) {

    case WHAT_KEEP_ALIVE: {
      // arg1 is 1 when requestKeepAlive(true) posted the message.
      boolean needsProcessing = (message.arg1 != 0);

      keepAliveMonitor.resetConnection();

      // A connect is queued when the caller asked for one, or when the monitor reports idle after
      // the reset.
      if (needsProcessing || keepAliveMonitor.isIdle()) {
        handler.sendEmptyMessage(WHAT_CONNECT);
      }
      break;
    }

    /**
     * Controlled shutdown of the connection
     */
    case WHAT_DISCONNECT: {
      boolean silent = (message.arg1 == 1);
      if (Z7Logger.isLoggable(Level.INFO)) {
          Z7Logger.log(Level.INFO, TAG, "WHAT_DISCONNECT silent:"+silent);
      }

      // silentDisconnect is visible only for the duration of handleConnectionLost and is cleared
      // straight after.
      silentDisconnect = silent;

      handleConnectionLost(ResultCode.DISCONNECTED);
      silentDisconnect = false;

      break;
    }

    case WHAT_STATE_DISCONNECTED: {
      synchronized (stateLock) {

        boolean forceClose = !transportStatus.isNotConnected();

        if (Z7Logger.isLoggable(Level.FINEST)) {
          Z7Logger.log(Level.FINEST, TAG, "WHAT_STATE_DISCONNECTED force close? " + forceClose);
        }

        // Connectivity dropped without a change of network type: the session monitor is paused
        // rather than the link closed.
        keepAliveMonitor.pause();
      }
      break;
    }

    case WHAT_ORPHANS_CLEARED: {
       keepAliveMonitor.resume();

       /* This is for waking up from suspended state, and for permitting
        * the reestablishment attempts.
        */
       synchronized (stateLock) {
           // A reconnect is queued only when the link is not connected and shouldReconnect()
           // holds, meaning started and the monitor is idle.
           if (!transportStatus.isConnected() && shouldReconnect()) {
               handler.sendEmptyMessage(WHAT_RECONNECT);
           }
       }
    }
      break;

    case WHAT_CONNECTION_STATE_CHANGE: {
      boolean connected   = (message.arg1 != 0);
      final NetworkType networkType = (NetworkType)message.obj;

      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, TAG, "WHAT_CONNECTION_STATE_CHANGE "
          + connected + " from " + connectionState + " to " + networkType);
      }

      // Network type changed while connectivity is available
      if (connected && networkType != connectionState) {
          // Worked cases: connected=true with a new type T sets connectionState to T and clears
          // blocked, then queues WHAT_ORPHANS_CLEARED unless T is NOT_CONNECTED, in which case it
          // queues a silent disconnect. connected=false with a changed type matches neither branch
          // and is ignored.
          setConnectionState(networkType);

          synchronized (stateLock) {

            // Wake up and connect oneself. Does nothing if already connected.
            if (networkType != NetworkType.NOT_CONNECTED) {
                handler.sendEmptyMessage(WHAT_ORPHANS_CLEARED);
            }
            else {
                disconnect(true);
            }
          }
      } else if (networkType == connectionState) {
        /* This is for waking up from suspended state, and for permitting
         * the reestablishment attempts. We know network type did not change.
         */
        handler.sendEmptyMessage(connected ? WHAT_ORPHANS_CLEARED : WHAT_STATE_DISCONNECTED);
      }

      break;
    }

    /*
     * Called if the persistent connection is broken.
     */
    case WHAT_CONNECTION_GLITCH: {
      // A glitch posted without a ResultCode is handled as NONE.
      ResultCode reason = ResultCode.NONE;

      if (message.obj != null) {
        reason = (ResultCode)message.obj;
      }

      handleConnectionLost(reason);

      break;
    }

    case WHAT_RECONNECT: {
      // Discovery is reset and the pending timer is cancelled first, so a failed connect() below
      // rearms the timer afresh.
      serviceAgent.reset();
      reconnectTrigger.cancel();

      // Nothing happens while the last reported network type is NOT_CONNECTED; a later state
      // change queues WHAT_ORPHANS_CLEARED, which can reconnect.
      if (connectionState != NetworkType.NOT_CONNECTED) {
        if (Z7Logger.isLoggable(Level.INFO)) {
          Z7Logger.log(Level.INFO, TAG, "Attempting reconnection");
        }

        if (!connect()) {
          if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "reconnect failed.");
          }

          if (shouldReconnect()) {
            reconnectTrigger.resetTimer();
          }
        }
      }
      break;
    }

    case WHAT_CONNECT: {
      connect();
      break;
    }

    case WHAT_RESOLVE_DNS: {
        serviceAgent.start();

        break;
    }

    /**
     * Relay registration result; obj holds the error or null.
     */
    case WHAT_RELAY_REGISTRATION: {

        // A registration result has arrived, so the 30 s watchdog that connect() queued is
        // removed.
        handler.removeMessages(WHAT_SOCKET_TIMEOUT);

      // A non-null obj is the error. The link is closed, and returning here skips the dynamic
      // config step.
      if (message.obj != null) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
          Z7Logger.log(Level.WARNING, TAG, "relayRegistration failed err = " + message.obj);
        }

        handleConnectionLost(ResultCode.DISCONNECTED);

        return true;
      }

      // Stays -1 until a registration succeeds and is reset to -1 by closeConnection.
      lastRegistrationTime = System.currentTimeMillis();

      transportStatus.onRelayAuthorized();

      handler.sendEmptyMessage(WHAT_DYNAMIC_CONFIG_UPDATED);
      break;
    }

    // Queued 30 s after relaySession.connect() started. If by then the status is neither connected
    // nor validating, the reconnect timer is armed and the link is dropped silently at once.
    case WHAT_SOCKET_TIMEOUT: {

      if (!transportStatus.isConnectedOrValidating()) {
        if (Z7Logger.isLoggable(Level.WARNING)) {
          Z7Logger.log(Level.WARNING, TAG, "Relay didn't send the challenge within 30s. Making reconnection");
        }

        reconnectTrigger.resetTimer();

        disconnect(true);
      }
      break;
    }

    case WHAT_DYNAMIC_CONFIG_UPDATED: {
      // ConfigManager was given this manager as its ConfigCallback. A pending update runs first,
      // and validation is checked only when none is pending.
      if (registrationManager.isPending()) {
        registrationManager.start();
      } else {
        handler.sendEmptyMessage(WHAT_CHECK_VALIDATION);
      }
      break;
    }

    case WHAT_CHECK_VALIDATION: {

      // registered, need validation
      if (transportStatus.isNotConnected()) {
        if (Z7Logger.isLoggable(Level.INFO)) {
          Z7Logger.log(Level.INFO, TAG, "CHECK_VALIDATION, connecting for validation");
        }
        handler.sendEmptyMessage(WHAT_CONNECT);
      } else if (!transportStatus.isAuthPending()) {

        if (!this.msisdnValidator.isValidationRequired()) {
            handler.sendEmptyMessage(WHAT_VALIDATION_COMPLETED);
        } else if (transportStatus.isConnectedOrValidating()) {
            handler.sendEmptyMessageDelayed(WHAT_VALIDATION_STARTED, 1000);
        }
      }
      break;
    }

      /** Request MSISDN validation.
       */
    case WHAT_VALIDATION_STARTED: {
      if (Z7Logger.isLoggable(Level.INFO)) {
        Z7Logger.log(Level.INFO, TAG, "Launching MSISDN validation");
      }

      // The timeout is armed before validation starts; onConnectionAllowed and onConnectionBlocked
      // cancel it.
      validationTimeoutTrigger.resetTimer();
      msisdnValidator.startValidation();

      break;
    }

    case WHAT_VALIDATION_COMPLETED: {
      transportStatus.onMsisdnValidated();

      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, TAG, "relayRegistration complete.");
      }

      relaySession.updateTimeoutTimer();

      break;
    }

    case WHAT_VALIDATION_TIMEOUT: {
    	if(Z7Logger.isLoggable(Level.INFO))
    		Z7Logger.log(Level.INFO,TAG, "Validation timeout triggered");
    	// A timeout is passed to the validator as a completion with a null result.
    	msisdnValidator.onValidationCompleted(null);
    	break;
    }


    // Unknown what values are logged and returned as unhandled.
    default:
      if (Z7Logger.isLoggable(Level.WARNING)) {
        Z7Logger.log(Level.WARNING, TAG, "message not handled." + message.what);
      }
      return false;
    }

    return true;
  }

  /**
   * Whether a lost connection should be re-established automatically.
   */
  final boolean shouldReconnect() {
    // Only between start() and stop(), and only while the session monitor is idle.
    return started
        && keepAliveMonitor.isIdle();
  }

  public TransportConnection getRelaySession() {
    return this.relaySession;
  }

  /**
   * Creates the relay session objects and marks the manager as initialized.
   *
   * @param data
   * @param activityLock
   */
  public void initialize(final GeneralSettings data, final ActivityTrackingMultiplexer activityLock) {
    // relaySession must exist before handleMessage accepts anything beyond state changes;
    // ConnectionEventListener routes its events back here.
    relayAuth = new ClientConnection(data);
    relaySession = new TransportConnection(relayAuth, activityLock, handler.getLooper(), serviceManager);
    relaySession.addListener(new ConnectionEventListener(this));

    sessionTransport = new KeepAliveManager(this.relaySession, inactivityHandler,
        handler.getLooper(), relayContext, serviceManager);

    // Set last, so connect() sees the manager as initialized only after sessionTransport exists.
    initialized = true;
  }

  /**
   * Starts a connection attempt unless already connected.
   * @return false if the attempt could not be started
   */
  protected boolean connect() {
	  boolean connected = transportStatus.isConnected();
	  if (Z7Logger.isLoggable(Level.INFO)) {
	      Z7Logger.log(Level.INFO, TAG,
	          "connect() connected? " + connected + ", TransportStatus: "
	              + transportStatus);
	    }
	  if(connected) 
		  return true;
	  
	 // Before initialize(), WHAT_CONNECT is reposted every 300 ms and false is returned.
	 if(this.initialized == false)
	 {
		 if (Z7Logger.isLoggable(Level.WARNING)) {
			 Z7Logger.log(Level.WARNING, TAG, "ConnectionManager is not initalized, please waiting.");
		 }
		 handler.sendMessageDelayed(handler.obtainMessage(ConnectionManager.WHAT_CONNECT), 300);
		 return false;
	 }
    // When isDiscoveryPending() is true the socket connect goes ahead. Otherwise a single
    // WHAT_RESOLVE_DNS is queued to start discovery, and true is returned.
    if (serviceAgent.isDiscoveryPending()) {
      handler.removeMessages(WHAT_RESOLVE_DNS);

      // While validation has blocked the connection, the UI is asked for validation again and no
      // socket is opened.
      if (this.blocked) {
        if (Z7Logger.isLoggable(Level.INFO)) {
          Z7Logger.log(Level.INFO, TAG, "Blocking validation failed, connection not allowed");
        }

        notifyValidationRequired();

        return false;
      }

      keepAliveMonitor.disconnect();

      // isDisconnected() marks an in-between state, so an attempt already under way is not started
      // twice.
      if (isDisconnected()) {
        if (Z7Logger.isLoggable(Level.FINE)) {
          Z7Logger.log(Level.FINE, TAG, "connect - true (waiting for relay registration)");
        }

        return true;
      }

      // If the session cannot start connecting, the reconnect timer is rearmed, but only when
      // shouldReconnect() allows it.
      if (!relaySession.connect()) {
        // failed to start
        if (shouldReconnect()) {
          reconnectTrigger.resetTimer();
        }
        return false;
      } else {
        // started connection successfully
        handler.removeMessages(WHAT_SOCKET_TIMEOUT);
        // Removing first keeps exactly one watchdog queued per attempt.
        handler.sendEmptyMessageDelayed(WHAT_SOCKET_TIMEOUT, 30 * 1000);

        return true;
      }
    } else if (!handler.hasMessages(WHAT_RESOLVE_DNS)) {
      handler.sendEmptyMessage(WHAT_RESOLVE_DNS);
    }

    return true;
  }

  /**
   * Request to start the connection. It is asynchronous.
   *
   * @param immediate
   */
  public void requestConnection(boolean immediate) {
      // scheduleConnect queues WHAT_CONNECT and also cancels the session timeout timer once a
      // session exists.
      synchronized (stateLock) {
	    if(!transportStatus.isConnected())
	    	scheduleConnect();
      }
      // immediate=true goes through reconnect(), which is disconnect(false): it sets
      // validationPending and arms the inactivity timer. false clears any deferred disconnect
      // instead.
      if (immediate) {
        reconnect();
      } else {
        validationPending = false;
        connectionInactivityTrigger.cancel();
      }
  }

  public void start() {
    // Must precede automatic reconnects, because shouldReconnect() checks started.
    this.started = true;
    requestConnection(false);
  }

  /**
   * The connection is shut down.
   */
  public void stop() {
    // Clearing started stops automatic reconnects; queued WHAT_CONNECT messages are dropped before
    // a non-silent WHAT_DISCONNECT is sent.
    this.started = false;

    handler.removeMessages(WHAT_CONNECT);

    sendDisconnect(false);
  }

  final void checkInactivity() {
    // If the relay context judges the link quiet for long enough since the last receive, the
    // monitor is suspended. Otherwise the timer is rearmed to check again.
    if (relayContext.shouldCloseConnection(relaySession.getLastReceiveTime())) {
      keepAliveMonitor.suspend();
    } else {
      inactivityTrigger.resetTimer();
    }
  }

  protected void closeConnection(ResultCode reason) {
    if (Z7Logger.isLoggable(Level.INFO)) {
      Z7Logger.log(Level.INFO, TAG, "Z7ClientConnectionManager.close() start ( " + reason + " )");
    }
    // -1 marks the state with no successful registration.
    lastRegistrationTime = -1;
    transportStatus.onConnectionLost();
    relaySession.requestDisconnect();

    if (Z7Logger.isLoggable(Level.INFO)) {
      Z7Logger.log(Level.INFO, TAG, "Z7ClientConnectionManager.close() end");
    }
  }

  /**
   * Reports a registration error if the connection was lost during
   * registration, then closes the connection.
   */
  private void handleConnectionLost(ResultCode err) {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, TAG, "Connection lost. Reason = " + err);
    }

    // A registration error is raised only when an attempt was in progress and had not reached
    // connected or validating. onRegistrationError queues it as a failed WHAT_RELAY_REGISTRATION,
    // which is handled after this close.
    if (isDisconnected() && !transportStatus.isConnectedOrValidating()) {
      onRegistrationError(new Address(ErrorCodes.CONNECTION_LOST, err, "failed "));
    }

    this.closeConnection(err);
  }

  /**
   * Handler that receives the service callbacks.
   */
  protected Handler getCallbackHandler() {
    return CallbackDispatcher.getInstance().getHandler();
  }

  /**
   * Posts the current connected state to the callback handler.
   */
  private void notifyConnectState() {
    // The callback handler receives Z7_CALLBACK_CONNECT_STATE_CHANGED with the current connected
    // flag under "is_connected".
    Message msg = Message.obtain(getCallbackHandler(), CallbackType.Z7_CALLBACK_CONNECT_STATE_CHANGED.getValue());

    Bundle b = new Bundle();
    b.putBoolean("is_connected", transportStatus.isConnected());
    msg.setData(b);

    msg.sendToTarget();
  }

  void scheduleConnect() {
    handler.sendEmptyMessage(WHAT_CONNECT);
    // Before initialize() there is no session, and only the connect message is queued.
    if(relaySession!=null)
        relaySession.cancelTimeoutTimerIfPossible();
  }

  public void onRegistrationError(Address err) {
    // Results that arrive once the link is connected or validating are only logged.
    if (!transportStatus.isConnectedOrValidating()) {
      Message.obtain(handler, WHAT_RELAY_REGISTRATION, err).sendToTarget();
    } else {
        if (Z7Logger.isLoggable(Level.FINE)) {
          Z7Logger.log(Level.FINE, TAG, "Received relay registration callback with Status " + transportStatus + " and err == " + err);
        }
    }
  }

  public boolean isConnected() {
    synchronized (stateLock) {
      return transportStatus.isConnected();
    }
  }

  public boolean isDisconnected() {
	  // True only for states that are neither fully connected nor marked not connected.
	  return !this.transportStatus.isConnected() && !this.transportStatus.isNotConnected();
  }

  /**
   * @return time of the last send on the relay session
   */
  public long getRelayTimestamp() {
	  // Requires initialize(), since relaySession is null before it.
	  return this.relaySession.getLastSendTime();
  }


  /**
   * @param msisdn
   */
  public void submitMsisdn(String msisdn) {
    // Pending config work is cancelled and the number is sent over relayAuth. A connected or
    // validating link is then closed silently at once.
    registrationManager.cancel();
    relayAuth.send(msisdn);

    if (transportStatus.isConnectedOrValidating()) {
      disconnect(true);
    }
  }

  private void setConnectionState(NetworkType type) {
    // Each change of network type clears blocked, which lets connect() proceed again.
    blocked = false;

    connectionState = type;
  }

  public ConnectionValidationState getMsisdnValidator() {
	return this.msisdnValidator;
  }

  public boolean isBlocked() {
	return blocked ;
}

public boolean requestValidation() {
    // Returns true only when no validation is required. Otherwise it returns false, and if the
    // connection was blocked it lifts the block and reruns WHAT_CHECK_VALIDATION.
    if (!msisdnValidator.isValidationRequired()) {
      return true;
    }

    boolean blocking = msisdnValidator.isBlocking();

    if (Z7Logger.isLoggable(Level.INFO)) {
      Z7Logger.log(Level.INFO, TAG, "MSISDN validation requested by UI" +
      		", connectionStatus=" + transportStatus +
      		", isBlocking=" + blocking + ", blocked=" + blocked);
    }

    if (blocked) {
      blocked = false;

      if (Z7Logger.isLoggable(Level.INFO)) {
    	  Z7Logger.log(Level.INFO, TAG, "Validation was in limbo, UI triggers retry");
      }

      handler.sendEmptyMessage(ConnectionManager.WHAT_CHECK_VALIDATION);
    }

    return false;
  }

  private void notifyValidationRequired() {
    Z7ServiceCallback callback = new Z7ServiceCallback(CallbackType.Z7_CALLBACK_PROVISIONING_VALIDATION_REQUIRED);
    callback.setResultCode(ResultCode.VALIDATION_REQUIRED.getValue());
    CallbackDispatcher.postServiceCallback(callback);
  }

  final void refreshRevalidationTrigger() {
	// Keeps the periodic revalidation timer in step with the validator's current setting after
	// each validation outcome.
	if (msisdnValidator.isPeriodicValidationEnabled()) {
	  revalidationTrigger.resetTimer();
	} else {
	  revalidationTrigger.cancel();
	}
  }

  @Override
public void onConnectionAllowed() {
	// Validation passed: the timeout is cancelled, the block is lifted and
	// WHAT_VALIDATION_COMPLETED is queued.
	this.validationTimeoutTrigger.cancel();
	this.blocked = false;
	handler.sendEmptyMessage(WHAT_VALIDATION_COMPLETED);
	refreshRevalidationTrigger();
}

  @Override
public void onConnectionBlocked() {
    validationTimeoutTrigger.cancel();
    // blocked makes later connect() calls return false and repost the validation-required
    // callback; the current link closes after the inactivity delay.
    blocked = true;

    notifyValidationRequired();
    disconnect(false);
    refreshRevalidationTrigger();
}

  @Override
public void onConnected() {
    // Stores the session's last send time under "last_disconnect" and commits it synchronously
    // before announcing the new state.
    UnsharedCommon.getDefaultPrefs().edit().putLong("last_disconnect", getRelayTimestamp()).commit();
    notifyConnectState();
  }

  @Override
public void onDisconnected() {
    serviceAgent.reset();

    // Posted to the dispatcher's handler, not to this manager's handler.
    Message.obtain(CallbackDispatcher.getInstance().getHandler(), ConnectionManager.WHAT_INCOMING_DATA).sendToTarget();

    notifyConnectState();
}

public ConfigManager getRegistrationManager() {
	return registrationManager;
}
@Override
public void onConfigResult(boolean success) {
  // The finally block rearms the dynamic config timer even if a step throws.
  try {
    sessionTransport.onConfigResult(success);

    // Without push, a successful config stops the inactivity checks.
    if (success && !relayContext.isPushEnabled()) {
        inactivityTrigger.cancel();
    }

    // A connected link is closed silently after a successful config. In an in-between state,
    // validation is checked next. A link marked not connected gets neither.
    if(transportStatus.isConnected())
    {
      if(success)
    	disconnect(true);
    }
    else if (isDisconnected()) {
      handler.sendEmptyMessage(ConnectionManager.WHAT_CHECK_VALIDATION);
    }
  } finally {
    dynamicConfigTrigger.resetTimer();
  }
}

@Override
public void onConfigFailed() {
  sessionTransport.onConfigFailed();

  // The timer is rearmed only when the config manager reports ready.
  if (registrationManager.isReady()) {
    dynamicConfigTrigger.resetTimer();
  }
}

public KeepAliveManager getSession() {
	return sessionTransport;
}
public void onRelayReady() {
  relaySession.updateTimeoutTimer();

  // A deferred disconnect that is still pending restarts its inactivity delay.
  if (validationPending) {
    connectionInactivityTrigger.resetTimer();
  }
}

public boolean isSilentlyDisconnected() {
  return !isConnected() && silentDisconnect;
}

/**
 * Posts a connection state change to the handler thread.
 *
 * @param connected
 * @param networkType
 */
public void postConnectionState(boolean connected, NetworkType networkType) {
  // arg1 carries connected as 1 or 0 and obj the network type; the message is handled even before
  // initialize().
  Message.obtain(handler, WHAT_CONNECTION_STATE_CHANGE, connected ? 1 : 0, 0, networkType).sendToTarget();
}

public void disconnect(boolean now) {
  // now=true queues a silent WHAT_DISCONNECT. Otherwise DisconnectTask sends a non-silent one
  // after the inactivity timeout.
  if (now) {
	  sendDisconnect(true);
  }
  else {
      validationPending = true;
      connectionInactivityTrigger.resetTimer();
  }
}

private void reconnect() {
	disconnect(false);
}

public void sendDisconnect(boolean silent) {
  // Clears the deferred flag so onRelayReady no longer rearms the inactivity timer; arg1 is 1 for
  // a silent disconnect.
  validationPending = false;
  handler.obtainMessage(WHAT_DISCONNECT, silent ? 1 : 0, 0).sendToTarget();
}

public void requestKeepAlive(boolean on) {
  Message.obtain(handler, ConnectionManager.WHAT_KEEP_ALIVE, on ? 1 : 0, 0).sendToTarget();
}

public ConnectionStatus getTransportStatus() {
	return this.transportStatus;
}

public boolean isHealthy() {
	return keepAliveMonitor.isActive();
}

public boolean isActive() {
	return isConnected();
}

/** A reset closes the link after the connection inactivity timeout, as disconnect(false) does. */
public void setResetRequired(boolean reset) {
	if (reset) {
		reconnect();
	}
}

/** Where ConnectionListeners register for the relay link's state changes. */
public ConnectionStatus getListenerRegistry() {
	return transportStatus;
}

public void handleIncomingMessage(Message msg, boolean immediate) {
  // The message is always queued on the status first. A connection is requested only when the
  // monitor is active, the link is marked not connected, and either immediate is set or the
  // monitor is idle and start() has run.
  transportStatus.queueMessage(msg);

  if (keepAliveMonitor.isActive()
      && (immediate || keepAliveMonitor.isIdle())
      && (immediate || started)
      && transportStatus.isNotConnected()) {
    // With immediate=false the guard already implies started and idle, so shouldReconnect() is
    // true and requestConnection(false) follows. Only immediate=true with a stopped or busy
    // monitor passes true.
    requestConnection(!shouldReconnect());
  }
}

}
