/*
 * Connects the sync engine to one Android Handler: account status changes, sync completions,
 * connector lists, errors, feed results and ping results become Messages posted to that handler,
 * and some of them also update content-provider rows. The constructor stores itself as the static
 * instance and posts InitRunnable at the front of the handler's queue. initEngine therefore runs
 * on the handler's thread ahead of messages already queued. connectionState and accountStore stay
 * null until initEngine runs, so methods that use them assume it has finished. Each static post
 * helper reaches the handler through getInstance(), so an instance must already exist.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.preferences.common.Z7ServiceCallbackListener;
import com.pelvitec.Z7.common.config.FeedSettings;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.ValueSource;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.EmailContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.provider.PendingContract;
import com.pelvitec.Z7.provider.SearchContract;
import com.pelvitec.Z7.provider.SettingsContract;
import com.pelvitec.Z7.provider.SyncContract;
import com.pelvitec.Z7.service.feed.FeedConstants;
import com.pelvitec.Z7.service.feed.FeedService;
import com.pelvitec.Z7.service.notification.EmailStatusBarNotifier;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.FeedDataStore;
import com.pelvitec.Z7.service.persistence.SyncMapDataStore;
import com.pelvitec.Z7.service.ping.PingConstants;
import com.pelvitec.Z7.service.ping.PingRegistrar;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.ConnectionManager;
import com.pelvitec.contacts.ListPair;
import com.pelvitec.contacts.StateListener;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.collection.Address;
import com.pelvitec.connection.TransportConnection;
import com.pelvitec.endpoint.EndpointState;
import com.pelvitec.sync2.SyncContentHandlerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class CallbackDispatcher {

    /**
     * Set only after initEngine has fetched the controller and account store and posted the
     * initialized callback; volatile so threads other than the handler's see the change.
     */
    private volatile boolean initialized = false;
	/**
	 * Overwritten by every constructor call; the static helpers and notifyNewSync reach the
	 * handler only through this reference.
	 */
	private static CallbackDispatcher instance;
	  ClientCore engine;
	  private final Looper looper;
	  final TaskScheduler scheduler;
	  final Handler handler;
	  private final FeedService bridge;
	  private AccountCache accountStore; 
	  ConnectionManager connectionState;
	 public static TaskListener defaultCallback = new TaskFinishedListener();
	   
	    /**
	     * The engine is not initialized here; posting InitRunnable at the front of the queue makes
	     * initEngine the next thing the handler runs.
	     */
	    public CallbackDispatcher(ClientCore engine, Looper looper, TaskScheduler scheduler,
	FeedService bridge, Handler handler, ServiceStatus startupConfig)
	    {
	      this.engine = engine;
	      this.looper = looper;
	      this.scheduler = scheduler;
	      this.bridge = bridge;
	      instance = this;
	      this.handler = handler;
	      handler.postAtFrontOfQueue(new InitRunnable(this, startupConfig));
	    }

		public static CallbackDispatcher getInstance() {
			return instance;
		}

	    /**
	     * Runs on the handler's thread from InitRunnable; connectionState and accountStore can
	     * only be read after engine.initialize, and the flag is set only after the initialized
	     * callback is queued.
	     */
	    void initEngine(ServiceStatus startupConfig)
	    {
	      engine.initialize(looper, scheduler, startupConfig);
	      connectionState = engine.getConnectionController();
	      accountStore = engine.getAccountStore();

	      postCallback(CallbackType2.Z7_CALLBACK_ENGINE_INITIALIZED, null);
	      initialized = true;

	      engine.getSettingsHandler().setListener(new ResourceDownloadListener(this));
	    }

	    boolean isInitialized()
	    {
	      return initialized;
	    }

	    /**
	     * Brings each account's sync services in line with the platform's sync settings.
	     */
	    public void refreshSyncSettings()
	    {
	      for (Object account : accountStore.getAccounts())
	      {
	        ((Account2) account).syncServiceStates();
	      }
	    }

	    /**
	     * Hands the request and listener to the sync scheduler's createAccount and returns its int
	     * result unchanged.
	     */
	    public int sendCommand(IntArrayMap request, StateListener listener)
	    {
	      return engine.getSyncScheduler().createAccount(request, listener);
	    } 

		  /**
		   * The returned id belongs to the delaying TIMEOUT task, not to the connectors task that
		   * its listener submits later; the staged list travels both as property 1 and in the
		   * listener.
		   */
		  public int getAvailableConnectors(List staged)
		  {
		    Task connectorsTask = new Task(TaskType.TIMEOUT, null);
		    // A TIMEOUT task with no target only delays the request: when it finishes,
		    // ConnectorsRequestListener submits the GET_AVAILABLE_CONNECTORS task.
		    connectorsTask.setListener(new ConnectorsRequestListener(this, staged));
		    connectorsTask.setProperty(1, staged);

		    TransportConnection tcRelay = connectionState.getRelaySession();
		    long curTime = System.currentTimeMillis();
		    // Despite its name this holds the time elapsed since the relay's last send; a send
		    // 200000 ms ago gives 200000, above 135000, so a connected session gets the 5000 ms
		    // delay, while a disconnected session always gets 100 ms.
		    long lastSendTime = curTime - tcRelay.getLastSendTime();
		    // relay session idle for more than 135 s: schedule with a longer delay
		    if ((connectionState.isConnected()) && (lastSendTime > 135000L))
		    {
		      tcRelay.getTransportInfo();
		      scheduler.scheduleTask(connectorsTask, 5000L);
		    }
		    else
		    {
		      scheduler.scheduleTask(connectorsTask, 100L);
		    }

		    return connectorsTask.getTaskId();
		  } 

	 /**
	  * Nothing is removed here; each email account only gets a logout task submitted to the
	  * scheduler.
	  */
	 public void refreshEmailAccounts()
	 {
	   Collection accounts = accountStore.getAccounts();
	   Iterator accountsIter = accounts.iterator();
	   while (accountsIter.hasNext())
	   {
	     Account2 account = (Account2)accountsIter.next();
	     // Only email accounts are logged out and removed; no status-bar notifier is passed.
	     if (!account.isEmailAccount())
	       continue;  // go on to next account
	     else
	    	 scheduler.submitLogout(account, (EmailStatusBarNotifier)null);
	     
	   }

	 } 

	  /**
	   * Order matters: each account is sent an empty request over its own endpoint and deleted
	   * from the store while the shared connection is still up, and only then is the connection
	   * dropped, every provider table emptied, feeds, ping registrations, the account-id
	   * preference, queued tasks, secrets and the account cache cleared.
	   */
	  public void wipeData()
	  {
	    Collection<Account2> accounts = accountStore.getAccounts();
	    Iterator<Account2> it = accounts.iterator();

	    while (it.hasNext())
	    {
	      Account2 ac = (Account2)it.next();
	      // The account id is narrowed to a byte, so only its low 8 bits reach the request; an id
	      // of 200 would be sent as -56.
	      engine.getSyncScheduler().sendEmptyRequest((byte)ac.accountId, null, null, ac.getConnection().getEndpoint());

	      accountStore.deleteAccount(ac);
	    }
	    connectionState.disconnect(false);
    	Z7App.getInstance().getContentResolver().delete(AttachmentContract.attachmentsUri, null, null);
	    Z7App.getInstance().getContentResolver().delete(EmailsContract.EMAILS_URI, null, null);
	    Z7App.getInstance().getContentResolver().delete(PendingContract.CONTENT_URI, null, null);
	    Z7App.getInstance().getContentResolver().delete(FoldersContract.CONTENT_URI, null, null);
	    Z7App.getInstance().getContentResolver().delete(SyncContract.CONTENT_URI, null, null);
	    Z7App.getInstance().getContentResolver().delete(AccountContract.accountsUri, null, null);
	    Z7App.getInstance().getContentResolver().delete(SettingsContract.CONTENT_URI, null, null);
	    Z7App.getInstance().getContentResolver().delete(SearchContract.CONTENT_URI, null, null);
	    bridge.clearFeeds();
	    PingRegistrar.clearRegistrations();
	    UnsharedCommon.getDefaultPrefs().edit().remove("highest_used_account_id").commit();

	    scheduler.clearTasks();

	    engine.getSecretStore().clear();
	    engine.getAccountStore().clearCache();
	    
	    // Two messages go out: a type 93 text message carrying action 60, then a bare message of
	    // type 60.
	    sendResourceMessage(R.string.data_wiped, 60);
	    Message.obtain(handler, 60).sendToTarget();
	  } 

	  /**
	   * Runs syncServiceStates on every account except those with status 5, the same status
	   * accountStatusChanged treats as removal; synchronized on this instance, which no other
	   * method here is.
	   */
	  public synchronized void disconnectAll()
	  {
	    Collection<Account2> accounts = accountStore.getAccounts();
	    Iterator<Account2> it = accounts.iterator();

	    while (it.hasNext())
	    {
	      Account2 ac = (Account2)it.next();
	      if (ac.accountStatus == 5)
	        continue;
	      ac.syncServiceStates();
	    }
	  }

	  /**
	   * The left side of each pair is the connectors list that notifyConnectorsReceived stores;
	   * the all-types list is searched first and the type-5 list only when that yields nothing,
	   * with null when neither handler exists or nothing matches.
	   */
	  public IntArrayMap findConnector(String name)
	  {
	    IntArrayMap connector = null;
	    ListPair lh = engine.getListHandler(ServiceAdapter.connectorTypesAll);

	    if (lh != null) {
	      connector = findConnectorIn(name, lh.getLeft());
	      if (connector != null) return connector;
	    }

	    ListPair liveTavr = engine.getListHandler(ServiceAdapter.connectorTypesType5);

	    if (liveTavr != null) return findConnectorIn(name, liveTavr.getLeft());

	    return null;
	  }

	  /**
	   * A connector with a non-empty key-63 list can match only through an entry whose key 10 is 8
	   * and whose key 11 equals name ignoring case, and its own name is then never compared; a
	   * connector without such a list matches on its own key 11. The first match in list order
	   * wins, and name must be non-null because equalsIgnoreCase is called on it.
	   */
	  private IntArrayMap findConnectorIn(String name, List connectors)
	  {
	    if (connectors == null) return null;

	    Iterator connectorIter = connectors.iterator();
	    while (connectorIter.hasNext())
	    {
	      IntArrayMap connector = (IntArrayMap) connectorIter.next();
	      List services = connector.getList(63);
	      if ((services != null) && (!services.isEmpty()))
	      {
	        Iterator serviceIter = services.iterator();
	        while (serviceIter.hasNext())
	        {
	          IntArrayMap service = (IntArrayMap) serviceIter.next();
	          // A service without key 10 reads as -1 and so can never match type 8.
	          if ((service.getInt(10, -1) == 8) && 
	            (name.equalsIgnoreCase(service.getString(11))))
	          {
	            return service;
	          }
	        }

	      }
	      else if (name.equalsIgnoreCase(connector.getString(11)))
	        return connector;
	    }
	    return null;
	  }

	  /**
	   * Returns the first connector whose key 10 is 0, 1, 3 or 8; a connector without key 10 reads
	   * as 1 and so qualifies.
	   */
	  public IntArrayMap findDefaultConnector()
	  {
	    // Like findConnector, a missing list handler yields null.
	    ListPair lh = engine.getListHandler(ServiceAdapter.connectorTypesAll);
	    List connectors = (lh != null) ? lh.getLeft() : null;

	    if (connectors != null) {
	      for (Object value : connectors) {
	        short typeVal = ((IntArrayMap)value).getShort(10, (short) 1);
	        if ((typeVal == 0) || (typeVal == 1) || 
	          (typeVal == 3) || (typeVal == 8))
	        {
	          return (IntArrayMap)value;
	        }
	      }
	    }
	    return null;
	  }

	  

	  /**
	   * An action of -1 means no "action" key is added.
	   */
	  public void sendSimpleMessage(int msgId)
	  {
	    sendResourceMessage(msgId, -1);
	  }

	  /**
	   * Posts message type 93; a null text or an action of -1 leaves that key out of the Bundle.
	   */
	  public void sendMessageWithAction(String text, int action)
	  {
	    Message msg = obtainMessage(93);

	    if (text != null) {
	      msg.getData().putString("message", text);
	    }

	    if (action != -1) {
	      msg.getData().putInt("action", action);
	    }

	    msg.sendToTarget();
	  }

	  /**
	   * The string id is resolved through the engine's context.
	   */
	  public void sendResourceMessage(int msgId, int action)
	  {
	    sendMessageWithAction(engine.getContext().getResources().getString(msgId), action);
	  }

	  public void sendTextMessage(String text) {
	    Message msg = obtainMessage(93);
	    msg.getData().putString("message", text);
	    msg.sendToTarget();
	  }

	  /**
	   * Passes "" rather than null, so for codes 300 to 303 and 311 buildErrorText still fills {0}
	   * with the user-name label.
	   */
	  public void sendError(Address err)
	  {
	    sendErrorWithArg(err, "");
	  }

	  public void sendErrorCode(ErrorCodes errCode) {
	    sendError(new Address(errCode));
	  }

	  public void sendErrorWithArg(Address err, String arg)
	  {
	    sendErrorWithBundle(err, arg, null);
	  }

	  /**
	   * Unlike sendErrorWithBundle, this skips the silent-disconnection and retry checks and
	   * always posts type 93. The subject argument only replaces {0} in the built text and must be
	   * non-null, while the "subject" key gets the error title.
	   */
	  public void sendErrorWithSubject(Address err, String subject)
	  {
	    Message msg = obtainMessage(93);
	    String text = buildErrorText(err, null).replace("{0}", subject);
	    String title = UnsharedCommon.getErrorTitle(err.getCode().hashCode());
	    msg.getData().putInt("action", err.getCode().hashCode());
	    msg.getData().putString("message", text);
	    msg.getData().putString("subject", title);

	    msg.sendToTarget();
	  }

	  /**
	   * There are three outcomes. The error is dropped when the connection is silently
	   * disconnected and the code is a supported type. A retry code becomes a type 99 message
	   * carrying only "action". Any other code becomes a type 93 message with action, message and
	   * subject. b is read only for ATTACHMENT_TOO_LARGE.
	   */
	  public void sendErrorWithBundle(Address err, String arg, Bundle b)
	  {
	    if (connectionState.isSilentlyDisconnected() && CommonUtils.isSupportedType(err.getCode()))
	    {
	      if (Z7Logger.isLoggable(Level.FINE))
	        Z7Logger.log(Level.FINE, "Z7Servant", "Ignoring the TP level error since having silent disconnection");
	      return;
	    }

	    Message msg = null;
	    boolean ignoreDialog = false;

	    // Codes are compared by their hashCode, the same integer that serves as "action" and is
	    // appended to the error text; the list is rebuilt on each call.
	    List retryCodes = new ArrayList();
	    retryCodes.add(Integer.valueOf(ErrorCodes.RETRY_ERROR_FIRST.hashCode()));
	    retryCodes.add(Integer.valueOf(ErrorCodes.RETRY_ERROR_SECOND.hashCode()));
	    retryCodes.add(Integer.valueOf(ErrorCodes.RETRY_ERROR_THIRD.hashCode()));

	    ErrorCodes errorCode = err.getCode();

	    // The int autoboxes to Integer, so contains compares it with the Integer elements added
	    // above.
	    if (retryCodes.contains(errorCode.hashCode()))
	    {
	      msg = obtainMessage(99);
	      msg.getData().putInt("action", err.getCode().hashCode());
	      ignoreDialog = true;
	    } else {
	      msg = obtainMessage(93);
	    }

	    if (!ignoreDialog)
	    {
	      String text = buildErrorText(err, arg);
	      String title = UnsharedCommon.getErrorTitle(err.getCode().hashCode());

	      if ((ErrorCodes.ATTACHMENT_TOO_LARGE.equals(err.getCode())) && (b != null))
	      {
	        String fileName = b.getString("fileName");
	        // maxSize is formatted as a human-readable size for {0} and fileName fills {1}; this
	        // replaces the text built from the error table.
	        String maxsize = Formatter.formatFileSize(Z7App.getInstance(), b.getInt("maxSize"));
	        text = engine.getContext().getResources().getString(
	          R.string.error_attachment_upload_failed_file_too_large).replace("{0}", maxsize).replace("{1}", fileName);
	        title = UnsharedCommon.getErrorTitle(err.getCode().hashCode());
	      }

	      msg.getData().putInt("action", err.getCode().hashCode());
	      msg.getData().putString("message", text);
	      msg.getData().putString("subject", title);
	    }

	    msg.sendToTarget();
	  }

	  /**
	   * The fresh Bundle attached here is what later getData calls return for the caller to fill.
	   */
	  private Message obtainMessage(int type)
	  {
	    Message msg = Message.obtain(handler, type);
	    Bundle b = new Bundle();
	    msg.setData(b);

	    return msg;
	  }

	  /**
	   * A null data gets an empty Bundle so receivers can always read getData.
	   */
	  public void sendMessageWithArgs(int type, int arg1, int arg2, Bundle data)
	  {
	    Message msg = Message.obtain(handler, type);
	    msg.arg1 = arg1;
	    msg.arg2 = arg2;

	    if (data != null) {
	      msg.setData(data);
	    } else {
	      Bundle b = new Bundle();
	      msg.setData(b);
	    }

	    msg.sendToTarget();
	  }

	  /**
	   * When the status changes, details are broadcast first, and the accounts row is updated with
	   * the new status and status2 (1 when the connection is online, else 0). Status 2 then posts
	   * login messages, status 5 posts removal messages, and leaving status 4 posts message 88.
	   * Messages for status 4 are handled below.
	   */
	  public void accountStatusChanged(Account2 account, byte status, byte oldStatus)
	  {
	    if (Z7Logger.isLoggable(Level.FINE)) {
	      Z7Logger.log(Level.FINE, "Z7Servant",
	        "accountStatusChanged : " + (int) oldStatus + " -> " + (int) status + " Account:" + account);
	    }

	    if (status == oldStatus)
	    {
	      if (Z7Logger.isLoggable(Level.WARNING)) {
	        Z7Logger.log(Level.WARNING, "Z7Servant", "status did not change.:" + status);
	      }
	    }
	    else
	    {
	      broadcastAccountStatusDetails(account);

	      ContentValues values = new ContentValues();
	      values.put("status", Byte.valueOf(status));
	      values.put("status2", Integer.valueOf(account.getConnection().isOnline() ? 1 : 0));
	      Z7App.getInstance().getContentResolver().update(
	        AccountContract.accountsUri, 
	        values, 
	        "account_id=" + account.accountId, 
	        null);
	      if (status == 2)
	      {
	        if (Z7Logger.isLoggable(Level.FINE)) {
	          Z7Logger.log(Level.FINE, "Z7Servant", "Login completed.");
	        }
	        if ((!account.isFeedAccount()) && (!account.isPingAccount())) {
	          // Message 98 carries 4 and the account id; the clone is taken before setData so the
	          // ACCOUNT_ADDED callback gets its own Bundle with the same keys.
	          Message msg = Message.obtain(handler, 98, 4, account.accountId);
	          Bundle data = new Bundle();
	          data.putString("nickname", account.accountName);
	          data.putString("username", account.username);
	          data.putInt("account_id", account.accountId);
	          data.putString("isp", account.isp);
	          data.putBoolean("is_email_scope", account.isEmailAccount());
	          Bundle data2 = (Bundle)data.clone();
	          msg.setData(data);
	          msg.sendToTarget();
	          sendMessageWithArgs(CallbackType2.Z7_CALLBACK_ACCOUNT_ADDED.getValue(), 4, account.accountId, data2);
	        }
	      }
	      else if (status == 5)
	      {
	        postCallbackWithArg(CallbackType2.Z7_CALLBACK_ACCOUNT_REMOVED, account.accountId);
	        Message.obtain(handler, 80, account.accountId, 0).sendToTarget();
	      }
	      if (oldStatus == 4)
	      {
	        Message.obtain(handler, 88, account.accountId, 0).sendToTarget();
	      }
	    }
	    // Sits outside the changed-status branch, so status 4 posts message 87 even when oldStatus
	    // is also 4.
	    if (status == 4)
	      Message.obtain(handler, 87, account.accountId, 0).sendToTarget();
	  }

	  /**
	   * When any account row has scope=1, connectors of type 1 are removed from staged in place
	   * before the pair is stored under listKey. A connector without key 10 counts as type 1. The
	   * caller's list is therefore changed too.
	   */
	  public void notifyConnectorsReceived(List listKey, List connectors, List staged)
	  {
	   
	      if (Z7Logger.isLoggable(Level.INFO))
	        Z7Logger.log(Level.INFO, "Z7Servant", "Connectors list received: " + connectors);
	  
	      if (Z7Logger.isLoggable(Level.INFO))
	        Z7Logger.log(Level.INFO, "Z7Servant", "Staged accounts: " + staged);
	    
	    
	    Cursor cur = Z7App.getInstance().getContentResolver().query(
	    	AccountContract.accountsUri,
	      new String[] { "scope" }, 
	      "scope=1", 
	      null, 
	      null);
	    try
	    {
	      if (cur != null) {
	        if (Z7Logger.isLoggable(Level.FINE)) 
	          Z7Logger.log(Level.FINE, "Z7Servant", "EE provisioned?" + cur.getCount());

	        if ((cur.getCount() != 0) && (staged != null))
	        {
	          // Walking backwards keeps indexes valid after removal: for staged [A type 1, B type
	          // 0], index 1 keeps B, then index 0 removes A.
	          for (int i = staged.size() - 1; i >= 0; i--) {
	            IntArrayMap connector = (IntArrayMap)staged.get(i);
	            short type = connector.getShort(10, (short) 1);

	            if (type == 1) { 
	              staged.remove(i);
	            }
	          }
	        }
	      }
	    }
	    finally
	    {
	      if (cur != null) {
	        cur.close();
	      }
	    }

	    engine.putListHandler(listKey, new ListPair(connectors, staged));
	    if (staged != null) {
	      if (Z7Logger.isLoggable(Level.FINEST)) 
	        Z7Logger.log(Level.FINEST, "Z7Servant", "staged accounts :" + staged.size() + " ," + staged);
	    }
	    else if (Z7Logger.isLoggable(Level.FINEST)) {
	      Z7Logger.log(Level.FINEST, "Z7Servant", "no staged accounts.");
	    }
	  }

	  /**
	   * The content id is narrowed to a short to find the sync store. A suspended store is resumed
	   * and reported as completed. A mail store's newerMailArrived flag is read and reset, so new
	   * mail is reported once. A feed store only fires its processed event and returns, so neither
	   * message 95 nor the change notification is sent.
	   */
	  public void notifyNewSync(Account2 account, int contentId)
	  {
	    if (Z7Logger.isLoggable(Level.FINE)) {  
	    	Z7Logger.log(Level.FINE, "Z7Servant", "notifyNewSync A:" + account + " id:" + contentId + "  :" + account.accountStatus);
	    }

	    boolean newMail = false;

	    SyncMapDataStore store = account.getDataStore().findSyncStore((short)contentId);
	    if (store != null)
	    {
	      if (store.getSuspended())
	      {
	        store.setSuspended(false);

	        Bundle bd = new Bundle();
	        bd.putInt("account_id", account.accountId);
	        bd.putInt("content_id", contentId);

	        Message msg = Message.obtain(getInstance().getHandler(), CallbackType2.Z7_CALLBACK_CONTENT_UPDATE_COMPLETED.getValue());
	        msg.setData(bd);
	        msg.sendToTarget();
	      }

	      if ((store instanceof ClientMailSyncDataStore)) {
	        newMail = ((ClientMailSyncDataStore)store).newerMailArrived;
	        ((ClientMailSyncDataStore)store).newerMailArrived = false;
	      } else if ((store instanceof FeedDataStore)) {
	        ((FeedDataStore)store).firePackageProcessed();
	        return;
	      }

	    }

	    // arg2 is inverted: 0 means newer mail arrived, 1 means it did not; with no store found it
	    // is always 1.
	    Message msg = Message.obtain(handler, 95, account.accountId, (newMail) ? 0 : 1);
	    msg.sendToTarget();

	    engine.getContext().getContentResolver().notifyChange(EmailContract.packetSyncCompletedUri, null);
	  }

	  public void notifyMailSendFailed(Account2 account, int reason)
	  {
	    if (Z7Logger.isLoggable(Level.FINE)) {
	      Z7Logger.log(Level.FINE, "Z7Servant", "notifyMailSendFailed:" + account + " id:" + reason);
	    }
	    // Both send-failure methods post type 47 with the reason in arg2; only the Boolean in obj
	    // differs, true here and false in notifyMailSendFailedFlag.
	    Message.obtain(handler, 47, account.accountId, reason, Boolean.valueOf(true)).sendToTarget();
	  }

	  public void notifyMailSendFailedFlag(Account2 account, int reason)
	  {
	    if (Z7Logger.isLoggable(Level.FINE)) {
	      Z7Logger.log(Level.FINE, "Z7Servant", "notifyMailSendFailed:" + account + " id:" + reason);
	    }
	    Message.obtain(handler, 47, account.accountId, reason, Boolean.valueOf(false)).sendToTarget();
	  }

	  public void notifyCheckMailSubmitted(String connector)
	  {
	    if (Z7Logger.isLoggable(Level.FINE)) {
	      Z7Logger.log(Level.FINE, "Z7Servant", "notifyCheckMailSubmitted A:" + connector);
	    }
	    // The message type is the CHECK_EMAIL ordinal; the connector is only logged.
	    Message.obtain(handler, TaskType.CHECK_EMAIL.ordinal()).sendToTarget();
	  }

public Handler getHandler() {
		return handler;
	}

/**
 * Returns early before initEngine finishes, when connectionState would still be null. is_push_on
 * follows the endpoint's online state but is forced false, with the relay timestamp added as
 * "date", when the connection is unhealthy.
 */
public void broadcastAccountStatusDetails(Account2 account)
{
  if ((instance == null) || (!initialized)) {
    if (Z7Logger.isLoggable(Level.FINE)) {
      Z7Logger.log(Level.FINE, "Z7Servant", "broadcastAccountStatusDetails called before Z7Servant was initialized");
    }
    return;
  }

  Bundle bd = new Bundle();
  bd.putByte("status", account.accountStatus);
  bd.putByte("ep_status", account.endpointStatus);

  EndpointState endpoint = account.getConnection();
  bd.putBoolean("online_status", endpoint.isOnline());
  boolean isPushOn = endpoint.isOnline();

  if (!connectionState.isHealthy())
  {
    bd.putLong("date", connectionState.getRelayTimestamp());
    isPushOn = false;
  }
  bd.putBoolean("is_push_on", isPushOn);

  byte[] services = account.getServiceStates();
  bd.putByteArray("services", services);

  // For status 7 the services array must have at least four entries. Entries 1, 2 and 3 map to
  // service tasks 256, 258 and 257, giving percentage slots 0, 1 and 2. A slot stays -1 when its
  // service is not 1 or its task is null.
  if (account.accountStatus == 7)
  {
    byte[] percentages = { -1, -1, -1 };

    if (services[1] == 1)
    {
      SyncContentHandlerImpl scch = (SyncContentHandlerImpl)account.getServiceTask((short) 256);
      if (scch != null)
      {
        percentages[0] = (byte)scch.getTransactionPercentage();
      }
    }

    if (services[2] == 1)
    {
      SyncContentHandlerImpl scch = (SyncContentHandlerImpl)account.getServiceTask((short) 258);
      if (scch != null)
      {
        percentages[1] = (byte)scch.getTransactionPercentage();
      }
    }

    if (services[3] == 1)
    {
      SyncContentHandlerImpl scch = (SyncContentHandlerImpl)account.getServiceTask((short) 257);
      if (scch != null)
      {
        percentages[2] = (byte)scch.getTransactionPercentage();
      }
    }
    bd.putByteArray("percentages", percentages);
  }

  bd.putInt("account_id", account.accountId);

  sendMessageWithArgs(CallbackType2.Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED.getValue(), account.accountId, 0, bd);
}

/**
 * The text comes from the numeric code. With a non-null arg, codes 300 to 303 and 311 get {0}
 * replaced by the user-name label. Code 4002 gets {0} replaced by the error's own argument. The
 * code is then appended, so text "X" for code 302 ends as "X (302)".
 */
public static String buildErrorText(Address err, String arg)
{
  int hashCode = err.getCode().hashCode();

  String errorText = UnsharedCommon.getErrorText(hashCode);

  if ((arg != null) && (((hashCode >= 300) && (hashCode <= 303)) || (hashCode == 311))) {
    String displayLabel = UnsharedCommon.getStringOrDefault("credentials_page.lb.user_name", arg, R.string.credentials_page_lb_user_name);
    errorText = errorText.replace("{0}", displayLabel);
  } else if (hashCode == 4002) {
    errorText = errorText.replace("{0}", err.getArgument());
  }
  String text = errorText + " (" + hashCode + ")";

  return text;
}

	  /**
	   * Each static post helper needs a constructed instance; before one exists getInstance()
	   * returns null.
	   */
	  public static void postCallback(ValueSource type, Object data)
	  {
	    Message.obtain(getInstance().getHandler(), type.getValue(), data).sendToTarget();
	  }

	  public static void postCallbackWithArg(ValueSource type, int arg)
	  {
	    Message msg = Message.obtain(getInstance().getHandler(), type.getValue());
	    msg.arg1 = arg;
	    msg.sendToTarget();
	  }

	  public static void postCallbackWithArgs(ValueSource type, int arg1, int arg2, Object data)
	  {
	    Message.obtain(getInstance().getHandler(), type.getValue(), arg1, arg2, data).sendToTarget();
	  }

	  /**
	   * The message type comes from the callback itself, which is also sent as obj.
	   */
	  public static void postServiceCallback(Z7ServiceCallback callback)
	  {
	    Message.obtain(
	      getInstance().getHandler(), 
	      callback.getWhat(), 
	      callback)
	      .sendToTarget();
	  }

	  public static void postProvisioningEvent(Z7ServiceCallbackListener listener)
	  {
	    Message.obtain(getInstance().getHandler(), 502, listener).sendToTarget();
	  }

	  public static void postProvisioningFailure(Z7ServiceCallbackListener failureListener)
	  {
	    Message.obtain(getInstance().getHandler(), 503, failureListener).sendToTarget();
	  }

	  /**
	   * Stops engine services only when an engine was supplied.
	   */
	  public void shutdown()
	  {
	    if (this.engine != null)
	      this.engine.stopServices();
	  }

	  
	  /**
	   * Wraps the settings in a PROVISIONING_CONNECTORS callback sent through postServiceCallback.
	   */
	  protected static void postConnectorsCallback(FeedSettings settings)
	  {
		  Z7ServiceCallback params = new Z7ServiceCallback(CallbackType2.Z7_CALLBACK_PROVISIONING_CONNECTORS);

		  params.setObject(settings);
		  
		 postServiceCallback(params);
		  }
		
	  /**
	   * Only receivers holding the ACCESS_EVENTS permission get the intent; without an instance
	   * and engine the event is only logged.
	   */
	  public static void broadcastEvent(Intent event)
	  {
	    if ((instance != null) && (instance.engine != null))
	    {
	      instance.engine.getContext().sendBroadcast(event, "com.pelvitec.Z7.permission.ACCESS_EVENTS");
	    } else if (Z7Logger.isLoggable(Level.WARNING)) {
	      Z7Logger.log(Level.WARNING, "Z7Servant", "event not broadcasted. " + event);
	    }
	  }

	  /**
	   * The four feed callbacks differ only in message type (401, 402, 400, 403) and in obj (url,
	   * feed id, none, int id); sendFeedResult fills in the rest.
	   */
	  public void feedUrlCallback(String url, ResultCode status, Address e)
	  {
	    Message msg = Message.obtain(getInstance().getHandler(), 401, url);
	    String msgText = FeedConstants.describeAction(401) + " FeedURL " + url;

	    sendFeedResult(msg, msgText, status, e);
	  }

	  public void feedIdCallback(long feedId, ResultCode status, Address e)
	  {
	    Message msg = Message.obtain(getInstance().getHandler(), 402, Long.valueOf(feedId));
	    String msgText = FeedConstants.describeAction(402) + " FeedId: " + feedId;

	    sendFeedResult(msg, msgText, status, e);
	  }

	  public void feedCallback(ResultCode status, Address e)
	  {
	    Message msg = Message.obtain(getInstance().getHandler(), 400);
	    String msgText = FeedConstants.describeAction(400);

	    sendFeedResult(msg, msgText, status, e);
	  }

	  public void feedCallbackWithId(ResultCode status, Address e, int id)
	  {
	    Message msg = Message.obtain(getInstance().getHandler(), 403, Integer.valueOf(id));
	    String msgText = FeedConstants.describeAction(403);

	    sendFeedResult(msg, msgText, status, e);
	  }

	  /**
	   * On failure arg1 becomes 5 and the Bundle gets the error text and err_code, with
	   * GENERIC_ERROR used when e is null. On SUCCESS arg1 becomes 4. Any other status leaves arg1
	   * at the obtained message's default of 0.
	   */
	  private void sendFeedResult(Message msg, String msgText, ResultCode status, Address e)
	  {
	    if (ResultCode.isFailure(status))
	    {
	      msgText = msgText + ", Fail";
	      msg.arg1 = 5;
	      if (e == null) e = new Address(ErrorCodes.GENERIC_ERROR);
	      ErrorCodes errorCode = e.getCode();
	      int errCode = errorCode.hashCode();
	      String errorText = UnsharedCommon.getErrorText(errCode);
	      msg.getData().putString("message", errorText);
	      msg.getData().putInt("err_code", errCode);
	    }
	    else if (ResultCode.SUCCESS.equals(status)) {
	      msgText = msgText + ", Success";
	      msg.arg1 = 4;
	    }

	    if (Z7Logger.isLoggable(Level.WARNING)) { 
	    	Z7Logger.log(Level.WARNING, "Z7Servant", "[Feed] Sending Callback " + msgText);
	    }
	    msg.sendToTarget();
	  }

	  /**
	   * Works like sendFeedResult, but the caller picks the message type, the log text starts
	   * empty, and a non-null request adds its keys 20 and 15 as service_descriptor and
	   * service_key.
	   */
	  public void sendPingResult(int msgType, IntArrayMap request, ResultCode status, Address e)
	  {
	    Message msg = Message.obtain(getInstance().getHandler(), msgType);
	    String msgText = "";

	    if (ResultCode.isFailure(status))
	    {
	      msgText = msgText + ", Fail";
	      msg.arg1 = 5;
	      if (e == null) e = new Address(ErrorCodes.GENERIC_ERROR);
	      ErrorCodes errorCode = e.getCode();
	      int errCode = errorCode.hashCode();
	      String errorText = UnsharedCommon.getErrorText(errCode);
	      msg.getData().putString("message", errorText);
	      msg.getData().putInt("err_code", errCode);
	    }
	    else if (ResultCode.SUCCESS.equals(status)) {
	      msgText = msgText + ", Success";
	      msg.arg1 = 4;
	    }

	    if (request != null) {
	      Bundle bl = msg.getData();
	      bl.putString("service_descriptor", request.getString(20));
	      bl.putString("service_key", request.getString(15));
	    }

	    if (Z7Logger.isLoggable(Level.WARNING)) {
	      Z7Logger.log(Level.WARNING, "Z7Servant", 
	        "[Ping] Sending Callback " + PingConstants.describePingAction(msgType) + msgText);
	    }
	    msg.sendToTarget();
	  }

}
