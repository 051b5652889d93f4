/*
 * Implements the service's remote IPC interface. Each incoming call is logged and resolves its
 * account through getAccount, then either works directly on the account, its settings connectors
 * and the content providers, or hands the work to the TaskScheduler and returns the resulting
 * token or task id. Provisioning builds a connector map from the request Bundle, checks it against
 * stored accounts and sends it with the login listener. Settings changes are saved to local
 * preferences first, then staged on per-content SettingsOperations that are collected and
 * submitted as one setting sync per call. Results reach clients asynchronously: handler messages
 * and callback objects become Bundles delivered to registered listeners whose filters accept the
 * event id.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.preferences.common.Z7CallbackFilter;
import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.preferences.common.Z7Preference;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.preferences.common.Z7ServiceCallbackListener;
import com.pelvitec.preferences.common.Z7ServiceStub;
import com.pelvitec.Z7.logging.ConnectionStatus;
import com.pelvitec.Z7.logging.IpcResponse;
import com.pelvitec.Z7.logging.IpcUtils;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.service.settings.PreferenceKeys;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eassync.SyncRequestContext;
import com.pelvitec.Z7.service.eas.account.DownloadPoliciesTask;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.DataStoreFactory;
import com.pelvitec.Z7.service.persistence.SyncMapDataStore;
import com.pelvitec.Z7.service.persistence.SyncPair;
import com.pelvitec.Z7.service.persistence.SyncSettingsRegistry;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.Z7.service.settings.GeneralSettings;
import com.pelvitec.Z7.service.settings.SettingsHelper;
import com.pelvitec.Z7.service.settings.MessageRouter;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.ConnectionManager;
import com.pelvitec.contacts.StateListener;
import com.pelvitec.contacts.TaskListener;
import com.pelvitec.transfer.AttachmentDownloader;
import com.pelvitec.transfer.FileChunkerFactory;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingsOperations;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.SyncAttachment;
import com.pelvitec.sync2.SyncContentHandlerImpl;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import lombok.SneakyThrows;

public class ServiceAdapter extends Z7ServiceStub {
    
    /**
     * Connector type lists chosen by the filter value in startSync: 1 uses this list, while 2, 3
     * and 4 use the single-type lists below in that order.
     */
    public static final List connectorTypesAll = Arrays.asList(new Integer[] { 0, 1, 2, 3, 8 });
    public static final List connectorTypesType5 = Arrays.asList(new Integer[] { 5 });
    public static final List connectorTypesType7 = Arrays.asList(new Integer[] { 7 });
    public static final List connectorTypesType6 = Arrays.asList(new Integer[] { 6 });

    /**
     * Shared exception instances thrown by getAccount, getAccountManager and getConnectionManager.
     * Each throw refreshes the stack trace with fillInStackTrace, and the static block below
     * attaches a cause that carries the readable reason.
     */
    protected static final RemoteException accountIdNotFoundException = new RemoteException();
    protected static final RemoteException accountNotInitializedException = new RemoteException();
    protected static final RemoteException connectionManagerNotReadyException = new RemoteException();
    protected static final RemoteException serviceNotReadyException = new RemoteException();
    static {
        // Causes are attached once, here: initCause may be called only once per Throwable, and
        // these instances are built without a cause, so the call succeeds.
        accountIdNotFoundException.initCause(new Exception("account id not found"));
        accountNotInitializedException.initCause(new Exception("account not initialized"));
        connectionManagerNotReadyException.initCause(new Exception("connection manager not yet initialized"));
        serviceNotReadyException.initCause(new Exception("service is not yet initialized"));        
    }
    
    /**
     * Client listeners registered over IPC, each with its Z7CallbackFilter kept as the
     * registration cookie; a null cookie means the listener receives every event.
     */
    final RemoteCallbackList callbacks = new RemoteCallbackList();
    /**
     * Server info read from the ClientCore once at construction and passed to every upgrade check
     * submitted by startSync and setSyncEnabled.
     */
    private final GeneralSettings settingsState;
    
    final TaskScheduler taskManager;
    Handler handler;
    final ClientCore serviceContext;

    Z7Service service;
    
    /**
     * Passed to sendCommand whenever executeCommand sends a provisioning request; statusListener
     * below receives the upgrade checks.
     */
    StateListener loginListener = new ProvisioningResponseListener(this);
    private final TaskListener statusListener = new UpgradeCheckListener(this);

    public ServiceAdapter(ClientCore serviceContext, Z7Service service, Handler handler, TaskScheduler taskManager) {
        this.serviceContext = serviceContext;
        this.service = service;
        this.handler = handler;
        this.taskManager = taskManager;
        this.settingsState = serviceContext.getServerInfo();
    }

    /**
     * RemoteCallbackList.kill unregisters every listener and refuses later registrations, so no
     * broadcast reaches a client after this call.
     */
    public void destroy() {

        callbacks.kill();

        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "onDestory.");
        }
        
    }
    
    /**
     * A null listener is ignored. The filter becomes the registration cookie, which
     * broadcastMessage and broadcastCallback read back to decide delivery.
     */
    @Override
    public void registerFilteredCallback(Z7ServiceCallbackListener cb, Z7CallbackFilter cbFilter) {
        IpcUtils.logIpc("Z7ServiceAdapter", "registerCallback cb=" + cb);
        if (cb != null) {
            callbacks.register(cb, cbFilter);
        }
    }
    
    @Override
    public void unregisterCallback(Z7ServiceCallbackListener cb) {
        IpcUtils.logIpc("Z7ServiceAdapter", "unregisterCallbackCallback cb=" + cb);
        if (cb != null) {
            callbacks.unregister(cb);
        }
    }

    /**
     * Renders a Bundle for the IPC log as [key=value] pairs, masking the value under the key
     * password; a null Bundle gives the text null.
     */
    private static String bundleToString(Bundle b) {
        String str;
        if (b == null) {
            str = "null";
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            Set<String> keys = b.keySet();
            for (String key : keys) {
                sb.append('[').append(key).append('=');
                // don't print passwords in debug logs
                if (key.equals("password")) {
                    sb.append("***");
                } else {
                    sb.append(b.get(key));
                }
                sb.append(']');
            }
            str = sb.append(')').toString();
        }
        return str;
    }

    /**
     * Provisions a new account from the given parameters.
     */
    @Override
    public int executeCommand(Bundle params) {
        // Returns -1 when the connector name is missing or unknown, when the accounts provider
        // already holds the same url and user name, or when isDuplicateAccount finds a match.
        // Otherwise it returns whatever sendCommand reports for the login request built here.
        IpcUtils.logIpc("Z7ServiceAdapter", "addAccount params=" + bundleToString(params));

        int i_status = -1;
        
        // _connector names the connector template to start from. findConnector returns the
        // template, and the edits below act on the map returned by copy rather than on that
        // template.
        String connector = params.getString("_connector");
        
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "Fetching connector :"  + connector);
        }
        
        if(connector == null) {
            if(Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "connector fetch failed.");                
            }
            
            i_status = -1;
            
        } else {
            // dont sent this param.
            params.remove("_connnector");
            
            IntArrayMap cx = service.syncManager.findConnector(connector);
            
            if(cx == null) {
                if(Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "service fetch failed.");                
                }
                
                i_status = -1;

            } else {
                
                cx = cx.copy();
                // When a url is given and the connector holds a list under key 63, the first entry
                // replaces the connector and inherits the original key 24 value. With no list the
                // original map is kept and only an error is logged.
                if(params.containsKey("url")) {
                    String o_url = cx.getString(24);
                    if(cx.containsKey(63)) {
                        List l = cx.getList(63);
                        cx = (IntArrayMap) l.get(0);
                        cx.put(24, o_url);
                        if(Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "switched to found sub-connector! " +
                                cx + " list size was " + l.size() );
                        }
                    } else {
                        if(Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "OWA indicatoin but no sub-connectors.");
                        }

                    }
                }
                
                // Required keys are not checked. Bundle.getInt returns 0 when isp_type is absent,
                // so the mail-server path below is then not taken.
                String username = params.getString("username");
                String password = params.getString("password");
                String address = params.getString("email");
                int ispType = params.getInt("isp_type");
                
                String url = params.getString("url");
                // Rejects a second account for the same url and user name before anything else is
                // changed. String.valueOf turns a missing url or username into the text null, so
                // the query then matches only rows stored with that text. A null cursor skips the
                // check.
                String[] proj = { "_id" };
                String clause = "url=? AND user_name=?";
                Cursor c =
                        Z7App.getInstance().getContentResolver()
                            .query(AccountContract.accountsUri, proj, clause,
                                new String[] { String.valueOf(url), String.valueOf(username) }, null);
                if (c != null) {
                    int cnt = c.getCount();
                    c.close();
                    if  (cnt > 0) {
                        if(Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, "Z7ServiceAdapter",
                                "account already provisioned with" + url + "and" + username);
                        }
                        return -1;
                    }
                }
                
                
                // A non-empty user name without @ gets @ and the server value appended. An empty
                // or null user name is left alone here and may be filled from the address below.
                if (params.containsKey("server")) {
                    if (!TextUtils.isEmpty(username) && !username.contains("@")) {
                        username += "@" + params.getString("server");
                    }
                }
                
                
                // With an address, an empty user name falls back to it. ispType 2, 3 and 6 select
                // the mail-server path: protocol 0 for 2 and 1 otherwise, and key 49 is cleared.
                if(address != null) {
                    if(username == null || username.length() == 0) {
                        username = address;
                    }
                    
                    if(ispType == 6 || 
                            ispType == 2 || 
                            ispType == 3) {
                        cx.put(ResultCodes.PROP_PROTOCOL, (ispType == 2 ? 0 : 1));
                        cx.put(49, "");
                        String inEmail = params.getString(ResultCodes.PROP_OUT_SERVER + "");
                        // When the request carries no outgoing server, default values go in:
                        // incoming server empty, incoming port 110 for ispType 2 and 143
                        // otherwise, outgoing port 25, and every SSL, verify and auth flag false.
                        if(inEmail == null) {
                            cx.put(ResultCodes.PROP_IN_SERVER, "");         // inserver
                            cx.put(ResultCodes.PROP_IN_PORT, ispType == 2 ? "110" : "143"); // inport
                            cx.put(ResultCodes.PROP_OUT_PORT, "25");           // outport
                            cx.put(ResultCodes.PROP_IN_SSL, false);      // inssl
                            cx.put(ResultCodes.PROP_OUT_SSL, false);      // outssl
                            cx.put(ResultCodes.PROP_DONT_VERIFY, false);      // dontverify
                            cx.put(ResultCodes.PROP_OUT_AUTH, false);      // outauth
                        } else {
                            // Otherwise every server field is copied from the request Bundle,
                            // whose keys are the ResultCodes constants written as decimal strings.
                            // Integer.valueOf throws NumberFormatException if either port is
                            // missing or not numeric, which aborts the call.
                            cx.put(ResultCodes.PROP_EMAIL, address);        // email address
                            cx.put(ResultCodes.PROP_USERNAME, username);    // username
                            cx.put(ResultCodes.PROP_PASSWORD, password);     // password
                            
                            cx.put(ResultCodes.PROP_IN_SERVER, params.get(ResultCodes.PROP_IN_SERVER + ""));        // in server
                            String port = params.getString(ResultCodes.PROP_IN_PORT + "");        // in port
                            cx.put(ResultCodes.PROP_IN_PORT, Integer.valueOf(port));
                            
                            cx.put(ResultCodes.PROP_IN_SSL, params.get(ResultCodes.PROP_IN_SSL + ""));      // inssl
                            cx.put(ResultCodes.PROP_OUT_AUTH, params.get(ResultCodes.PROP_OUT_AUTH + ""));      // outauth
                            cx.put(ResultCodes.PROP_OUT_SERVER, params.get(ResultCodes.PROP_OUT_SERVER + ""));      // outserver
                            port = params.getString(ResultCodes.PROP_OUT_PORT + "");               // outport
                            cx.put(ResultCodes.PROP_OUT_PORT, Integer.valueOf(port));
                            
                            cx.put(ResultCodes.PROP_OUT_SSL, params.get(ResultCodes.PROP_OUT_SSL + ""));      // outssl
                            cx.put(ResultCodes.PROP_DONT_VERIFY, params.get(ResultCodes.PROP_DONT_VERIFY + ""));      // dontverify
                            cx.put(ResultCodes.PROP_OUT_AUTH_USERNAME, params.get(ResultCodes.PROP_OUT_AUTH_USERNAME + ""));    // outauthusername
                            cx.put(ResultCodes.PROP_OUT_PASSWORD, params.get(ResultCodes.PROP_OUT_PASSWORD + ""));    // outpassword
                            
                            cx.put(50, ispType);      //  ispType IMAP or POP
                        }
                    }
                    cx.put(12, address); // email address
                }
                
                // User name and password are written after the template and sub-connector
                // handling, so they override any values those carried.
                cx.put(20, username);
                cx.put(15, password);
                
                // Key 89 is set for the msn isp or for connector types 3 and 8. On the mail-server
                // path key 49 was just cleared, so only the type test applies there.
                if (cx.getString(49) != null
                        && cx.getString(49).equals("msn")) {
                    cx.put(89, true);
                } else {
                    final int cxType = cx.getInt(10, -1);
                    if (cxType == 3 || cxType == 8) {
                        cx.put(89, true);
                    }
                }

                // Fills key 24 from the request only when the connector or the chosen
                // sub-connector left it absent or null.
                if(params.containsKey("url")) {
                    if(!cx.containsKey(24) || cx.get2(24) == null) {
                        cx.put(24, params.getString("url"));
                    }
                }
                
                // An explicit connector name goes under both 22 and 38, and the sub-connector list
                // under 63 is dropped.
                if(params.containsKey("connector")) {
                    cx.put(22, params.getString("connector"));
                    cx.put(38, params.getString("connector"));

                    cx.remove(63);
                }
                
                List servers = cx.getList(46);
                
                if(Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "servers under isp found :" + servers);                
                }
                
                // server_pos picks an entry of the key 46 list, default 0, and copies its key 34
                // value onto the connector. A position past the end of the list throws.
                if(servers != null) {
                    cx.put(34, ((IntArrayMap)servers.get(params.getInt("server_pos", 0))).get2(34));
                }
                
                if(params.containsKey("ignore_cert")) {
                    cx.put(59, params.getBoolean("ignore_cert"));
                }

                if(params.containsKey("stagedID")) {
                    cx.put(28, params.getLong("stagedID"));
                }

                // Any key 38 value is moved to key 22 before the duplicate check and the login.
                Object trait = cx.get2(38);
                if(trait != null) {
                    cx.put(22, cx.get2(38));
                    cx.remove(38);
                    
                    if(Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "fornow");                
                    }
                }
                // Only a connector that matches no stored account is sent. The login listener
                // receives the provisioning outcome, and the status returned here goes back to the
                // client.
                if(!isDuplicateAccount(cx)) {
                    
                    if(Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "sending login with " + Z7Service.maskSecrets(cx));                
                    }
                    i_status = service.syncManager.sendCommand(cx, loginListener);
                } else {
                    i_status = -1;
                }
                    
            }
        }

        return i_status;
    }

    /**
     * Compares the candidate connector with every stored account that is not connected and has the
     * same connector type under key 10. User name (20), custom url (24) and identifier (38) are
     * lower-cased, with missing values read as empty strings, while isp (49) and key 12 are
     * compared as stored. Any exception during the scan is logged and reported as no duplicate.
     */
    private boolean isDuplicateAccount(IntArrayMap cx) {
        final String tLabel = cx.getStringOrDefault(20, "").toLowerCase();
        final int tCxType = cx.getInt(10, -1);
        final String tCustomUrl = cx.getStringOrDefault(24, "").toLowerCase();
        final String tIdentifier = cx.getStringOrDefault(38, "").toLowerCase();
        final String tIsp = cx.getString(49);
        cx.getStringOrDefault(ResultCodes.PROP_EMAIL, "");
        final String tImUrl = cx.getStringOrDefault(12, "");
        final List connectUuids = cx.getList(46);
        Collection<Account2> accounts = serviceContext.getAccountStore().getAccounts();
        try {
            int syncWindow1 = -1;
            // syncWindow1 comes from key 34 of the first server entry, or stays -1 without a
            // server list. An empty list makes next throw, and the catch below turns that into a
            // false result.
            if (connectUuids != null) {                
                    IntArrayMap uuidsMap = (IntArrayMap) connectUuids.iterator().next();
                    syncWindow1 = uuidsMap.getInt(34, -1);
                }            
            for (Account2 account : accounts) {
                if (Z7Logger.isLoggable(Level.INFO)) { Z7Logger.log(Level.INFO, "Z7ServiceAdapter",                        
                                "Old A enterprise " + account.displayName 
                                + " username:" + account.username + " logo:" + account.isp); }
                // Connected accounts and accounts of another connector type are never treated as
                // duplicates.
                if (!account.connected && account.accountType == tCxType) {
                    final String accUsername = account.username.toLowerCase();
                    // Same user name, ignoring case: any one of the five tests below is enough.
                    // The endpoint test needs a non-empty url, while the identifier, sync window
                    // and isp tests apply only when no url was given.
                    if (accUsername.equals(tLabel)) {
	                    if ( !"".equals(tCustomUrl) &&
	                            !CommonUtils.isNullOrEmpty(account.endpointName) && 
	                            account.endpointName.toLowerCase().equals(tCustomUrl)) {
	                        return true;
	                    }
	                    // Display names that contain isp are excluded from the identifier match.
	                    if ( !"".equals(tIdentifier) && "".equals(tCustomUrl) && 
	                            !CommonUtils.isNullOrEmpty(account.displayName) && 
	                            account.displayName.toLowerCase().equals(tIdentifier) &&
	                            account.displayName.toLowerCase().indexOf("isp") == -1) {
	                        return true;
	                    }
	                    // An account with sync window -1 never matches here, so a candidate
	                    // without a server list, whose syncWindow1 stays -1, cannot match on this
	                    // test.
	                    if (account.syncWindow != -1 && "".equals(tCustomUrl) && 
	                            account.syncWindow == syncWindow1) {
	                        return true;
	                    }
	                    if (!CommonUtils.isNullOrEmpty(account.isp) && "".equals(tCustomUrl) && "".equals(tIdentifier) && 
	                            account.isp.equals(tIsp)) {
	                        return true;
	                    }
	                    if(!CommonUtils.isNullOrEmpty(account.email) && account.email.equals(tImUrl)) {
	                        return true;
	                    }
                    } else {
                        //endpoint name the same and username without domain the same
                        if (!CommonUtils.isNullOrEmpty(account.endpointName) && 
                                account.endpointName.toLowerCase().equals(tCustomUrl) &&
                                stripDomain(accUsername).equals(stripDomain(tLabel))) {
                            return true;
                        }
                        // same isp and username without domain the same
                        if (!CommonUtils.isNullOrEmpty(account.isp) && account.isp.equals(tIsp) && "".equals(tCustomUrl) && "".equals(tIdentifier) && 
                                stripDomain(accUsername).equals(stripDomain(tLabel))) {
                            // gmail names match on the part before @ alone. Yahoo needs more: when
                            // both names carry a domain, both must contain yahoo. after the first
                            // character and neither may contain yahoo.cn. Other isp values fall
                            // through to the email test.
                            if (account.isp.equals("gmail")) {
                                //for gmail if user names without domains match, it's a duplicate
                                return true;
                            }
                            // When at most one name has a domain, either name containing yahoo. is
                            // enough, provided neither contains yahoo.cn. For example, a stored
                            // name with a yahoo.com domain and a new bare name with the same local
                            // part are duplicates, while the same pair with a yahoo.cn domain is
                            // not.
                            if  (account.isp.equals("yahoo")) {
                                //when both user names contain a domain, both must be yahoo domains other than yahoo.cn;
                                //otherwise one of them must be such a domain
                                if (accUsername.indexOf('@') >= 0 && tLabel.indexOf('@') >= 0) {
                                    if (accUsername.indexOf("yahoo.") > 0 && tLabel.indexOf("yahoo.") > 0) {
                                        if (accUsername.indexOf("yahoo.cn") < 0 && tLabel.indexOf("yahoo.cn") < 0) {
                                            //duplicate
                                            return true;
                                        }
                                    }
                                } else {
                                    if (accUsername.indexOf("yahoo.") > 0 || tLabel.indexOf("yahoo.") > 0) {
                                        if (accUsername.indexOf("yahoo.cn") < 0 && tLabel.indexOf("yahoo.cn") < 0) {
                                            //duplicate
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        //same email address

                        if( "".equals(tCustomUrl) && "".equals(tIdentifier) && 
                            !CommonUtils.isNullOrEmpty(account.email) && account.email.equals(tImUrl)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if(Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ServiceAdapter", "Failed to get account", e);
            }
        } 
        return false;
    }

    private String stripDomain(final String accountName) {
        int pos = accountName.indexOf('@');
        if (pos <= 0) {
            return accountName;
        } else {
            return accountName.substring(0, pos);
        }
    }

    /**
     * Submits a url validation on a copy of the default connector with the url under key 24, and
     * returns the token from submitValidateUrl.
     */
    @Override
    public int getKeyId(String url) {
        IpcUtils.logIpc("Z7ServiceAdapter", "submitValidateUrlTask url=" + url);
        IntArrayMap cx = service.syncManager.findDefaultConnector().copy();
        cx.put(24, url);
        int i_status = taskManager.submitValidateUrl(cx);
        if(Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ServiceAdapter", "Validate URL submitted. " + url + " Token:" + i_status);
        }
        return i_status;
    }
    
    /**
     * @see Z7ServiceStub
     */
    @Override
    public void updateCounter(int accountId, int namedQuota, int type, long id) {
        // Deletes one email. namedQuota appears only in the log; type and id build the single
        // Z7EmailId handed to the same path deleteEmails uses.
        IpcUtils.logIpc("Z7ServiceAdapter", "delete accountId=" + accountId + " contentId=" + namedQuota + " folderId="
                + type + " _id=" + id);
        deleteEmailsByAccount(new Z7EmailId[] {new Z7EmailId(accountId, type, id)});
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void deleteEmails(Z7EmailId[] ids) {
        // ids must not be null, because its length is read for the log.
        IpcUtils.logIpc("Z7ServiceAdapter", "massDelete, email count=" + ids.length);
        deleteEmailsByAccount(ids);
    }

    /**
     * Submits one PENDING_DELETE task per account, carrying content 256 under 10006 and that
     * account's Z7EmailId list under 10016. getAccount throws for an unknown or not-ready account,
     * which ends the loop, so accounts not yet reached get no task. The HashMap gives no fixed
     * account order.
     */
    private void deleteEmailsByAccount(Z7EmailId[] ids) {
        Map emailsByAccount = groupEmailsByAccount(ids);
        
        Iterator iter = emailsByAccount.keySet().iterator();
        while (iter.hasNext()) {
            Integer accountId = (Integer) iter.next();
            Account2 account = getAccount(accountId);
            List accountEmails = (List)emailsByAccount.get(accountId);
            Task deleteTask = new Task (TaskType.PENDING_DELETE, account);
            deleteTask.setIntProperty(10006, 256);
            deleteTask.setProperty(10016, accountEmails);
            taskManager.submit(deleteTask);
        }
    }

    /**
     * Buckets ids by account id and keeps the input order inside each bucket. For example, ids
     * from accounts 3, 5, 3 give {3: [first, third], 5: [second]}.
     */
    private Map groupEmailsByAccount(Z7EmailId[] ids) {
        Map emaisByAccount = new HashMap();
        for (Z7EmailId id : ids) {           
            int accountId = id.getAccountId();
            List emails = (List) emaisByAccount.get(accountId);
            if (emails == null) {
                emails = new ArrayList();
                emaisByAccount.put(accountId, emails);
            }
            emails.add(id);
        }
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ServiceAdapter", "split emails by account for mass editing"
                    + ", found items from " + emaisByAccount.keySet().size() + " accounts");
        }
        return emaisByAccount;
    }
    
    @Override
    public void resetAll() {
    	   // Delegates the whole wipe to the sync manager; no account id or lookup is involved.
    	   IpcUtils.logIpc("Z7ServiceAdapter", "Wipe Email Data");
           service.syncManager.wipeData();
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void updateTimestamp(int accountId, int contentId, long sourceFolderId, int destinationFolderId) {
        // Moves one email. The server-side move goes to the scheduler as a PENDING_MOVE task, then
        // the local row is updated at once. Going by the code, sourceFolderId is the email row
        // _id: it is stored under 10008 and used in the where clause. contentId goes under 10007
        // and destinationFolderId under 10013.
        IpcUtils.logIpc("Z7ServiceAdapter", "moveMail accountId=" + accountId + " sourceFolder=" + contentId + " _id=" + sourceFolderId
                + " destinationFolder=" + destinationFolderId);

        Task moveTask = new Task(TaskType.PENDING_MOVE, getAccount(accountId));
        moveTask.setProperty(10006, (short) 256);
        moveTask.setProperty(10007, contentId);
        moveTask.setProperty(10008, (long)sourceFolderId);
        moveTask.setProperty(10013, destinationFolderId);
        
        taskManager.submit(moveTask);

        //move email locally
        ContentValues values = new ContentValues(1);
        // The local row is rewritten right after the task is submitted, without waiting for a
        // server result. An update count other than 1, such as 0 for an unknown _id, is only
        // logged.
        values.put("folder_id", destinationFolderId);

        String where = "_id=" + sourceFolderId;
        if (service.getContentResolver().update(EmailsContract.EMAILS_URI, values, where, null) == 1) {
            if(Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7ServiceAdapter", "Mail moved in db");
            }
        } else {
            if(Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "Failed to move mail in db");
            }
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void updateFlag(int accountId, int contentId, long namedQuota, boolean read) {
        // Marks one email; namedQuota serves as the email id of the single Z7EmailId passed to
        // markEmailsRead.
        IpcUtils.logIpc("Z7ServiceAdapter", "markRead accountId=" + accountId + " folderID=" + contentId + " _id="
                + namedQuota + " isRead=" + read);
        markEmailsRead(new Z7EmailId[]{new Z7EmailId(accountId, contentId, namedQuota)}, read);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void moveEmails(Z7EmailId[] ids, boolean read) {
        // Marks the given emails read or unread through markEmailsRead; no folder change takes
        // place.
        IpcUtils.logIpc("Z7ServiceAdapter", "massMarkRead, " + ids.length + " items, isRead=" + read);
        markEmailsRead(ids, read);
    }

    /**
     * Same per-account split as deleteEmailsByAccount, but each PENDING_CHANGE task also carries
     * the read flag under 20000.
     */
    private void markEmailsRead(Z7EmailId[] ids, boolean isRead) {
        Map emailsByAccount = groupEmailsByAccount(ids);
        
        Iterator iter = emailsByAccount.keySet().iterator();
        while (iter.hasNext()) {
            Integer accountId = (Integer) iter.next();
            Account2 account = getAccount(accountId);
            List accountEmails = (List)emailsByAccount.get(accountId);
            
            Task readExecutable = new Task(TaskType.PENDING_CHANGE, account);
            readExecutable.setIntProperty(10006, 256);
            readExecutable.setProperty(10016, accountEmails);            
            readExecutable.setProperty(20000, isRead);
            
            taskManager.submit(readExecutable);
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void setAccountTimestamp(int folderAccountId, int calendarId, long emailId, int response) {
        // Submits a HANDLE_MEETING_REQUEST_ACTION task for the email emailId. calendarId goes
        // under 10007 and the response code under 20000, both passed through unchecked.
        IpcUtils.logIpc("Z7ServiceAdapter", "handleMeetingRequestAction accountId=" + folderAccountId + " folderId="
                + calendarId + " _id=" + emailId + " action=" + response);

        Task meetingTask = new Task(TaskType.HANDLE_MEETING_REQUEST_ACTION, getAccount(folderAccountId));
        meetingTask.setProperty(10006, (short) 256);
        meetingTask.setProperty(10008, emailId);
        meetingTask.setProperty(10007, calendarId);
        meetingTask.setProperty(20000, response);
        
        taskManager.submit(meetingTask);
    }
    
    /**
     * @see Z7ServiceStub
     */
    @Override
    public void unregisterKey(String filter) {
        // Posts message 61 with the filter string as obj to the service handler and returns
        // without waiting for any result.
        IpcUtils.logIpc("Z7ServiceAdapter", "[IPC] search string=" + filter);
        Message.obtain(handler, 61, 0, 0, filter).sendToTarget();
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "Search submitted. " + filter);
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void stopService() {
        IpcUtils.logIpc("Z7ServiceAdapter", "stopSearch");
        // Stops the contact manager's search; no account lookup is done.
        serviceContext.getContactManager().stopSearch();
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "stopSearch.");
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void removeAccount(int taskId) {
        IpcUtils.logIpc("Z7ServiceAdapter", "cancelTask taskId=" + taskId);
        cancelTaskById(taskId);
    }

    private void cancelTaskById(int taskId) {
        Task task = taskManager.getTask(taskId);
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "cancelling task " + task);            
        }
    }

    @Override
    public void updateLabel(int accountId, int msgId, int attachPos, String path) {
        // Starts downloading one attachment of an email to external storage. EAS accounts use the
        // eassync downloader with the target File, while other accounts get a RandomAccessFile
        // opened here plus the chunker and handler. Missing mail, a bad position or unmounted
        // storage only log; when the target cannot be opened, nothing is started and no
        // notification is added.
        IpcUtils.logIpc("Z7ServiceAdapter", "downloadMailAttachment; accountId=" + accountId + " msgId=" + msgId + " position=" + attachPos + " path="
                + path);
        Account2 account = getAccount(accountId);
        
        // isEas selects the downloader below and is also passed to the listener.
        boolean isEas = (account instanceof EasAccount);

        // Mail content lives in store 256, which is cast to the mail data store to look up the
        // message.
        MailMessage mail = ((ClientMailSyncDataStore) account.getDataStore().getStore((short) 256))
                .getMailById(msgId);

        if (mail == null) {
            if(Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Can't download mail attachment because mail is null");
            }
        } else {
            if (mail.hasAttachments() && mail.getAttachments().size() >= attachPos) {
                final Intent attachIntent = new Intent("com.pelvitec.Z7.ACTION_ATTACHMENT_DETAILS");
                attachIntent.putExtra("account_id", accountId);
                attachIntent.putExtra("message_id", msgId);
                attachIntent.putExtra("attachment_pos", attachPos);
                SyncAttachment attachment = new SyncAttachment((IntArrayMap)mail.getAttachments().get(attachPos));
                // baseName drops any directory part of the attachment's own name, so a name such
                // as dir/x.txt is saved as x.txt in the chosen directory.
                String targetFilename = baseName(attachment.getFileName());
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String targetPath;
                    if (path == null) {
                        targetPath = Environment.getExternalStorageDirectory().toString();
                    } else if (path.startsWith("file://")) {
                        Uri pathUri = Uri.parse(path);
                        List<String> segments = pathUri.getPathSegments();
                        targetPath = File.separator;
                        int i;
                        for (i=0; i<segments.size()-1; i++) {
                            targetPath += segments.get(i) + File.separator;
                        }
                        targetFilename = segments.get(i);
                    }
                    else {
                        targetPath = path;
                    }
                    // The sync item id is used only by the non-EAS downloader.
                    SyncItemIdentifier id = ((ClientMailSyncDataStore)account.getDataStore().getStore(
                        (short) 256)).createSyncItem(mail, accountId);
                     
                    File downloadFile = new File(targetPath, targetFilename);
                    try {
                    	
                    	// A one-element array lets the listener and the downloader share the same
                    	// file handle. For EAS it stays holding null, because that downloader
                    	// writes to downloadFile itself.
                    	RandomAccessFile raf[] = new RandomAccessFile[1];
                    	
                    	if (!isEas) {
                    		 // Opening in rw mode creates the file if it is missing. A missing
                    		 // parent directory raises FileNotFoundException, which is handled
                    		 // below.
                    		 raf[0]= new RandomAccessFile(downloadFile, "rw");
                    	}
                    	
                    	AttachmentDownloadListener notifyInfo = new AttachmentDownloadListener(this, msgId, attachPos, downloadFile, isEas, raf);
                    	
                    	if (isEas) {
                    		
                    		com.pelvitec.Z7.service.eassync.AttachmentDownloader.start(accountId, msgId, attachPos, attachment.getEtag(), downloadFile, notifyInfo);
                    	}
                    	else {
                        AttachmentDownloader.start(msgId, attachPos, attachment, account, id, raf[0],
                            FileChunkerFactory.getInstance(), handler, notifyInfo);
                    	}
                        // The download notification is added only after a downloader has been
                        // started.
                        service.connectionRegistry.addDownloadNotification(msgId, attachPos);
                        if(Z7Logger.isLoggable(Level.FINEST)) {
                            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "Notification added with id :" + targetFilename);
                        }
                    } catch (FileNotFoundException fe) {
                        if(Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "Could not create download target: " + targetFilename);
                        }
                    }
                }
                else {
                    if(Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "Media state wrong : " + Environment.getExternalStorageState());
                    }
                }
            } else {
                if(Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "attachment position wrong or missing ");
                }
            }
        }
    }

    /**
     * Tolerates null and otherwise returns the last path element of the name.
     */
    private static String baseName(String fileName) {
        return fileName == null ? null : new File(fileName).getName();
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void setAccountValue(int accountId, int msgId, int attachPos) {
        // Cancels an attachment download with the downloader that matches the account kind. Every
        // failure, including getAccount's exceptions for an unknown or not-ready account, is
        // caught and logged instead of being passed to the caller.
        IpcUtils.logIpc("Z7ServiceAdapter", "cancelDownloadMailAttachment accountId=" + accountId + " messageId="
                + msgId + " position=" + attachPos);
        try {
            Account2 account = getAccount(accountId);
            if (account instanceof EasAccount) {
                com.pelvitec.Z7.service.eassync.AttachmentDownloader.cancel(account.getAccountId(), msgId, attachPos);
            } else {
                AttachmentDownloader.cancelDownload(account, msgId, attachPos);
            }
        } catch (Exception e) {
            if(Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.logThrown(Level.WARNING, "Z7ServiceAdapter", "Error canceling download", e);
            }
            e.printStackTrace();
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void setQuota(int accountId, int msgId) {
        // Downloads every attachment of the email that has a content id and a status other than 5,
        // in pos order, each through updateLabel. getAccount runs first so that an unknown or
        // not-ready account throws before any query.
        IpcUtils.logIpc("Z7ServiceAdapter", "downloadMailContentAttachments account:" + accountId + " messageId:" + msgId);
        getAccount(accountId); // just to verify account is setup propery. account object not used.
        String[] proj = {
            "pos",
            "content_id",
            "status"
        };
        String where = "email_id=" + msgId +
            " AND content_id IS NOT NULL AND NOT status=5";
        Cursor attachCursor = service.getContentResolver().query(AttachmentContract.attachmentsUri, proj, where, null, 
            "pos ASC");
        
        if (attachCursor != null) {
            try {
                while (attachCursor.moveToNext()) {
                    /*
                     * Identify target for user downloads and create it
                     */
                    File publicFile = UnsharedCommon.getAttachmentFile(accountId, msgId, attachCursor.getString(1), null);
                    // mkdirs creates the whole returned path as a directory. updateLabel then
                    // treats that path as the target directory and keeps the attachment's own file
                    // name.
                    publicFile.mkdirs();
                    updateLabel(accountId, msgId, attachCursor.getInt(0), publicFile.getPath());
                }
            }
            finally {
                attachCursor.close();
            }
        }

    }

    /**
     * Both this method and sendDownloadProgress post handler message 68 with a Bundle. The two can
     * be told apart because only the error form carries errorCode and only the progress form
     * carries isDownloading and sizeChanged.
     */
    void sendBodyDownloadError(long nativeID, String contentType, ResultCode completionCode) {
        Bundle info = new Bundle();
        info.putLong("messageId", nativeID);
        info.putString("contentType", contentType);
        info.putInt("errorCode", completionCode.code());

        Message event = Message.obtain(handler, 68);
        event.setData(info);
        event.sendToTarget();
    }

    void sendDownloadProgress(long id, boolean inProgress, boolean typeChanged, String contentType) {
        Bundle info = new Bundle();
        info.putBoolean("isDownloading", inProgress);
        info.putBoolean("sizeChanged", typeChanged);
        info.putLong("messageId", id);
        info.putString("contentType", contentType);
        Message event = Message.obtain(handler, 68);
        event.setData(info);
        event.sendToTarget();
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void updateSize(int accountId, long mid, int taskId) {
        // taskId -1, which syncFolder returns when the mail is missing, means there is nothing to
        // cancel; any other id is passed to cancelTaskById.
        if(Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ServiceAdapter", "[IPC] cancelDownloadMailbody accountId=" + accountId + " messageId"
                    + mid + " taskId=" + taskId);
        }

        if(taskId != -1) {
            cancelTaskById(taskId);
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public int syncFolder(int accountId, long folderId, int contentId, boolean isCompleteDownload, String contentType) {
        // Starts a mail body download and returns the scheduler task id, or -1 when the mail is
        // not in store 256. folderId is used as the message id, and contentId is passed in the
        // place the log names the chunk size.
        IpcUtils.logIpc("Z7ServiceAdapter", "downloadMailBody accountId=" + accountId + " messageId=" + folderId + " chunkSize:"
                + contentId + " downloadFully=" + isCompleteDownload + " contentType=" + contentType);

        Account2 account = getAccount(accountId);
        
        // Progress is announced before the lookup, so a client is told downloading has started
        // even when -1 is returned below.
        sendDownloadProgress(folderId, true, false, contentType);
        ClientMailSyncDataStore store = (ClientMailSyncDataStore)account.getDataStore().getStore((short) 256);
        
        MailMessage item = store.getMailById((int) folderId);
        int taskId;
        // item may be purged (albeit rare)
        if(item == null) {
            if(Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Can't download mail body because mail is null");
            }
            taskId = -1;
        } else {
            SyncItemIdentifier identifier = 
                store.createSyncItem(item, account.accountId);
            // estimated current size
            int currentSize = 0; 
            // The size estimate counts two bytes per character of an already stored plain-text
            // body, so 1500 characters give 3000. Other content types, or a null body, start at 0.
            // contentType must not be null here.
            if (contentType.equals("text/plain") && item.getBody() != null) {
                currentSize = item.getBody().length() * 2; // 1 char = 2 bytes
            }            
            final MailBodyDownloadListener completionListener = new MailBodyDownloadListener(this);
    
            taskId = taskManager.submitMailBodyDownload(new ByteArrayOutputStream(), account, folderId, identifier,
                    item.getBodyInfo(), currentSize, contentId, isCompleteDownload, contentType, completionListener);
        }
        return taskId;
    
    }

    /**
     * Updates per-account parameters such as the nickname, truncation and sign-in settings.
     * @see Z7ServiceStub
     */
    @Override
    @SneakyThrows
    public void notifyEvent(Bundle params) {
        // Updates account parameters from a Bundle keyed by account_id. Nickname, truncation and
        // the two checkbox keys are each handled only when present. @SneakyThrows lets the
        // RemoteException for a not-ready account leave this method without a throws clause.
        IpcUtils.logIpc("Z7ServiceAdapter", "setAccountParameters params=" + bundleToString(params));

        int accountId = params.getInt("account_id");
        Account2 account = getAccount(accountId);
        if(params.containsKey("nickname")) {
            ContentValues values = new ContentValues();
            values.put("name", params.getString("nickname"));
            // The nickname is written both to the accounts provider and to the in-memory account;
            // the provider's row count is only logged.
            int res = service.getContentResolver().update(AccountContract.accountsUri, values, "account_id=" + accountId, null);
            account.setAccountName(params.getString("nickname"));
            if(Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "Z7ServiceAdapter", "nickname updated for account " + accountId + " with result:" + res);                
            }
        } 
        if(params.containsKey("pref_truc_time") || params.containsKey("pref_trunc_size")) {
            // Truncation changes need the account's content 256 connector, so a not-ready account
            // raises a RemoteException with its own cause text.
            if(!account.isReady()) {
                RemoteException exception = new RemoteException();
                exception.initCause(new Exception("Account is not setup yet."));
                throw exception;
            } else {
                SettingsOperations ops = account.getServiceConnector((short) 256);
                PrefsEditor prefs = UnsharedCommon.getPrefsByIndex(accountId).edit();
                boolean doSubmitSettingUpdate = false;
                int indexChanged = -1;
                boolean indexHasToBeUpdated = false;
                // Each truncation value is saved as a string in the account preferences, then
                // parsed, which throws NumberFormatException on non-numeric text, and compared
                // with the connector's current value. That current value counts as -1 when absent
                // or not an Integer. Only a differing value is staged; for example, 3 against a
                // current 7 stages 3 under setting 1.
                if(params.containsKey("pref_truc_time")) {
                    prefs.putString("pref_truc_time", params.getString("pref_truc_time"));
                    int value = Integer.parseInt(params.getString("pref_truc_time"));
                    Object original = ops.getValue(0, 1, false);
                    if(value != (original != null && original instanceof Integer ? ((Integer) original).intValue() : -1) ) {
                        ops.stage(0, 1, new Integer(value), false);
                        indexChanged = value;
                        doSubmitSettingUpdate = true;
                        indexHasToBeUpdated = true;
                    }
                }

                // A size change is staged under setting 2 and triggers only the sync, not the
                // index update or the pruning.
                if(params.containsKey("pref_trunc_size")) {
                    prefs.putString("pref_trunc_size", params.getString("pref_trunc_size"));
                    int value = Integer.parseInt(params.getString("pref_trunc_size"));
                    Object original = ops.getValue(0, 2, false);
                    if(value != (original != null && original instanceof Integer ? ((Integer) original).intValue() : -1) ) {
                        ops.stage(0, 2, new Integer(value), false);
                        doSubmitSettingUpdate = true;
                    }
                }

                // Local preferences are committed even when nothing was staged. Both staged values
                // go out together in one setting sync.
                prefs.commit();
                if(doSubmitSettingUpdate) {
                    Vector connectorToUpdate = new Vector();
                    connectorToUpdate.add(ops);
                    taskManager.submitSettingSync(connectorToUpdate);
                }
                // A changed time value also becomes the data store index, and a PRUNE_DATA task
                // with flags 0 and 10014 false is scheduled 30 s later (30 * 1000 ms).
                if(indexHasToBeUpdated) {
                    account.setDataStoreIndex(indexChanged);
                    Task refreshTask = new Task(TaskType.PRUNE_DATA, account);
                    refreshTask.setFlags(0);
                    refreshTask.setProperty(10014, false);
                    taskManager.scheduleTask(refreshTask, 30 * 1000L);
                }
            }
        }
        // The sign-in and save-password checkboxes are kept only in local preferences; nothing is
        // staged for the server.
        if(params.containsKey("checkbox_auto_sign_in")) {
            PrefsEditor prefs = UnsharedCommon.getPrefsByIndex(accountId).edit();
            prefs.putBoolean("checkbox_auto_sign_in", params.getBoolean("checkbox_auto_sign_in"));
            prefs.commit();
        }
        if(params.containsKey("checkbox_save_password")) {
            PrefsEditor prefs = UnsharedCommon.getPrefsByIndex(accountId).edit();
            prefs.putBoolean("checkbox_save_password", params.getBoolean("checkbox_save_password"));
            prefs.commit();
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void unregisterAccount(int accountId) {
        // Removal is submitted as a logout task, with the connection registry passed along with
        // the account.
        IpcUtils.logIpc("Z7ServiceAdapter", "removeAccount accountId=" + accountId);
        Account2 account = getAccount(accountId);
        taskManager.submitLogout(account, service.connectionRegistry);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void cancelTask(int accountId) {
        // Submits a refresh for the account with no listener attached.
        IpcUtils.logIpc("Z7ServiceAdapter", "refreshData accountId=" + accountId);

        Account2 account = getAccount(accountId);
        taskManager.submitRefresh(account, (TaskListener) null);
    }

    /**
     * Sets the state of a content service of an account and returns the resulting state.
     */
    @Override
    public int getMessageCount(int accountId, int folderId, int setting) {
        // Changes one content service's state and returns the internal state read afterwards.
        // Content 282 accepts only states 1 and 4, which go through a submitted activation task,
        // so the returned value may still be the old one. Other contents accept 0 to deactivate,
        // or 1 and 4 for a direct update. An equal current state or an unknown value is only
        // logged.
        IpcUtils.logIpc("Z7ServiceAdapter", "setServiceState accountId=" + accountId + " contentId=" + folderId
            + " toState=" + setting);

        Account2 account = getAccount(accountId);
        byte currentState = account.kindOf((short) folderId);
        
        // amState is read only for the log line below.
        int amState = getServiceState(accountId, folderId, false);
        
        if(Z7Logger.isLoggable(Level.FINEST)) {            
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "setServiceState " + accountId + " cid:" + folderId + " toState:" + (int) currentState + " curr:" + (int) currentState + " amState:" + amState);            
        }
        if (currentState != setting) {

            switch (folderId) {
                case 282:
                    switch (setting) {
                        case 1:
                        case 4:
                            taskManager.submitActivateService(account, folderId, setting, true);
                            break;
                        default:
                            Log.w("Z7ServiceAdapter", "illegal Feed Service state "
                                + setting + " in setServiceStateClassic. Ignored. ");
                            break;
                    }
                    break;

                default:
                    switch (setting) {
                        case 0:
                            account.deactivateService((short) folderId, false);
                            break;
                        case 1:
                        case 4:
                            account.updateServiceExternal((short) folderId, (short) setting);
                            break;
                        default:
                            if(Z7Logger.isLoggable(Level.WARNING)) {
                                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "illegal state " + setting + " in setServiceState. Ignored. ");
                            }
                            break;
                    }
                    break;
            }

        } else {
            if(Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "setServiceState ignored. state already set to " + setting);
            }
        }
        return (int) account.kindOf((short) folderId);
    }

    /**
     * Returns the internal or the external state of a content service of an account.
     */
    @Override
    public int getServiceState(int accountId, int contentId, boolean isInternal) {
        // The internal state comes from kindOf and the external one from readSyncSetting; either
        // is widened to int for the return.
        IpcUtils.logIpc("Z7ServiceAdapter", "getServiceState accountId=" + accountId + " contentId=" + contentId
            + " isInternal=" + isInternal);
        Account2 account = getAccount(accountId);
        byte internalState = account.kindOf((short)contentId);
        short externalState = account.readSyncSetting(contentId);
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "getServiceState int:" + (int) internalState + " am:" + (int)externalState);
        }
        return isInternal ? internalState : externalState;
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void cancelAccountSync(int accountId) {
        IpcUtils.logIpc("Z7ServiceAdapter", "getAccountStatusDetails accountId=" + accountId);

        final Account2 account = getAccount(accountId);
        // Triggers a broadcast of the account's status details through the sync manager; this
        // method itself returns nothing.
        service.syncManager.broadcastAccountStatusDetails(account);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void pauseAccount(int acctId) {
        IpcUtils.logIpc("Z7ServiceAdapter", "clearNotifications accountId=" + acctId);
        // Clears every notification for the id. No account lookup is done, so an unknown id raises
        // nothing here.
        service.connectionRegistry.clearNotifications(acctId);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void resumeAccount(int accountId) {
        IpcUtils.logIpc("Z7ServiceAdapter", "clearEmailNotifications accountId=" + accountId);
        // Account id 0 clears email notifications for every stored account. Any other id clears
        // only that one, without checking that the account exists.
        if (accountId == 0) {
            Collection accounts = serviceContext.getAccountStore().getAccounts();
            Iterator iter = accounts.iterator();
            while (iter.hasNext()) {
               Account2 a = (Account2)iter.next();
               accountId = a.accountId;
               service.connectionRegistry.clearEmailNotifications(accountId);            
            }
        } else {
            service.connectionRegistry.clearEmailNotifications(accountId);            
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void setRetention(int accountId, int namedQuota) {
        IpcUtils.logIpc("Z7ServiceAdapter", "clearEmailSendFailedNotifications accountId=" + accountId + " nativeId="
                + namedQuota);

        // namedQuota -1 clears all send-failed notifications of the account; any other value
        // clears the single notification for that native id.
        if (namedQuota == -1)
            service.connectionRegistry.clearSendFailedNotifications(accountId);
        else
            service.connectionRegistry.clearSendFailedNotification(accountId, namedQuota);
    }

    @Override
    public void setStatusCode(int accountId, int id) {
        IpcUtils.logIpc("Z7ServiceAdapter", "clearDownloadNotifications messageId=" + accountId + " position=" + id);

        // id -1 clears nothing. Otherwise both ids go to clearDownloadNotifications, whose first
        // argument the log calls the message id.
        if (id != -1)
            service.connectionRegistry.clearDownloadNotifications(accountId, id);
    }

    /**
     * Updates which email folders of the account are kept in sync.
     * 
     * @param accountId Identifier of the account
     * @param folderSyncModeHash Map of folder id to whether the folder should be synced.
     * Folders that are no longer synced are pruned and their emails removed.
     */
    @Override
    public void setAccountValues(int accountId, Map folderSyncModeHash) {
        // For each folder entry: resolve the settings item id, stage setting 5 with the wanted
        // flag, and for an unsynced folder prune it in the mail handler and delete its email rows.
        // Folders without a map item are removed from the caller's map, so updateKeptInSyncFlags
        // below never sees them. All staged changes go out in one setting sync at the end.
        IpcUtils.logIpc("Z7ServiceAdapter", "updateFolderSyncModes accountId=" + accountId + " newFolderSyncModes="
                + folderSyncModeHash);
        
        final Account2 account = getAccount(accountId);
        final ClientMailSyncDataStore ctx = (ClientMailSyncDataStore)account.getDataStore().getStore((short) 256);
        SettingsOperations connector = account.getServiceConnector((short) 256);

        Iterator folderIter = folderSyncModeHash.keySet().iterator();
        while (folderIter.hasNext()) {
            int nativeIdOfFolder =  (Integer)folderIter.next();
            Boolean syncWanted = (Boolean)folderSyncModeHash.get(nativeIdOfFolder);
            // settings use a folder specific id we look up here
            int itemId = ctx.getSpecialIdForFolder(nativeIdOfFolder);
            // 0 means no special id is recorded for the folder yet; the sync map lookup with that
            // 0 supplies the item id.
            if(itemId == 0) { // id not stored yet
                SyncMapItem mapitem = ctx.findMapItem((SyncMessage) new FolderIdentifier(nativeIdOfFolder, itemId));
                if(mapitem == null) {
                    if(Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "Failed to fetch sync map item for folder " + nativeIdOfFolder);                        
                    }
                    // Removing through the iterator is the only removal allowed while iterating
                    // the key set, and the folder is then skipped entirely.
                    folderIter.remove();
                    continue;
                }
                itemId = mapitem.getItemId();
            }
            
            connector.stage(itemId, 5, syncWanted, false);

            // folders that are no longer synced are pruned locally
            if(!syncWanted) {
                // Pruning uses mode 3 on the content 256 handler. Its result is only logged, and
                // the folder's email rows are deleted whatever it returned.
                ResultCode pruneResult = ((SyncContentHandlerImpl) account
                        .getServiceTask((short) 256)).pruneItemsInFolder(new FolderIdentifier(nativeIdOfFolder, itemId),(short) 3);
                if(Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7ServiceAdapter", "Pruning folder returned " + pruneResult);
                }
                String clause = "account_id=" + accountId +
                        " AND folder_id=" + nativeIdOfFolder; 
                int res = service.getContentResolver().delete(EmailsContract.EMAILS_URI, clause, null);
                if(Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7ServiceAdapter", "Removed " + res + " emails from folder " + nativeIdOfFolder + " that is no longer synced");
                }                
            }
        }
        
        // Runs after the loop, so the flags cover only the folders that resolved an item id.
        account.updateKeptInSyncFlags(folderSyncModeHash);

        Vector connectorToUpdate = new Vector();
        connectorToUpdate.add(connector);
        taskManager.submitSettingSync(connectorToUpdate);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void flushPending() {
        IpcUtils.logIpc("Z7ServiceAdapter", "clearUpgradeNotification");
        service.connectionRegistry.clearUpgradeNotification();
    }
    
    /**
     * @see Z7ServiceStub
     */
    @Override
    public void applyBatch(List ads) {
        // Hands the list to the settings handler's loadResources without logging or checks.
        serviceContext.getSettingsHandler().loadResources(ads);
    }   
    
    /**
     * @see Z7ServiceStub
     */
    @Override
    public boolean checkPermission(int accountId, int contentId, String feature) {
        IpcUtils.logIpc("Z7ServiceAdapter", "isExtraFeatureAvailable accountId=" + accountId + " contentId=" + contentId
                + " feature=" + feature);
        // contentId is narrowed to short, and getAccount throws for an unknown or not-ready
        // account.
        return getAccount(accountId).hasExtraFeature(feature, (short) contentId);
    }

    /**
     * Delivers a handler message to every registered listener whose filter accepts msg.what. A
     * Z7ServiceCallback obj is first sent in its own pass through broadcastCallback, which
     * finishes that broadcast before this one begins, because RemoteCallbackList allows only one
     * broadcast at a time.
     */
    protected void broadcastMessage(Message msg) {
        if(msg.obj instanceof Z7ServiceCallback) {
            // sent to subscribers first then others.
            broadcastCallback((Z7ServiceCallback)msg.obj);
        }

        try {
            // The payload is the message's own data Bundle, extended in place and handed unchanged
            // to every listener.
            Bundle payload = buildEventBundle(msg);
            int victims = callbacks.beginBroadcast();
            if(Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "found " + victims + " subscribers ");
            }
            // A RemoteException or any other failure from one listener ends the loop, so listeners
            // after it miss this event; finishBroadcast still runs below.
            for(int i = 0; i < victims; i++) {
                Z7ServiceCallbackListener listener = (Z7ServiceCallbackListener) callbacks.getBroadcastItem(i);
                Object cookie = callbacks.getBroadcastCookie(i);

                // if null then all events accepted old style.
                if(cookie == null || ((Z7CallbackFilter)cookie).accepts(msg.what)) {
                    listener.onStatus(payload);
                }
            }
        } catch (Exception e) {
            if(Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.logThrown(Level.FINEST, "Z7ServiceAdapter", " remote", e);
            }
        }
        
        callbacks.finishBroadcast();
    }
    
    /**
     * Same filtered loop as broadcastMessage, but the filter tests callback.getWhat and listeners
     * receive the object through onCallback2. Only RemoteException is caught here.
     */
    private void broadcastCallback(Z7ServiceCallback callback) {
        try {
            int victims = callbacks.beginBroadcast();
            if(Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "found " + victims + " subscribers ");
            }
            
            for (int i = 0; i < victims; i++) {
                Z7ServiceCallbackListener listener = (Z7ServiceCallbackListener)callbacks
                        .getBroadcastItem(i);
                Object cookie = callbacks.getBroadcastCookie(i);

                // if null then all events accepted old style.
                if (cookie == null || ((Z7CallbackFilter) cookie).accepts(callback.getWhat())) {
                    listener.onCallback2(callback);
                }
            }
        } catch (RemoteException ex) {
            if(Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.logThrown(Level.FINEST, "Z7ServiceAdapter", " remote", ex);
            }
        }

        callbacks.finishBroadcast();
    }

    /**
     * Adds event-id, result and arg2 from the message and maps obj by its type. String, Integer,
     * Boolean, Long and int[] go under obj. An IpcResponse gives account-id from its code plus
     * either user-id from its message or, without a message, changed-roster from a non-empty item
     * list. A ConnectionStatus is stored as its toString text, and any other type is left out.
     */
    Bundle buildEventBundle(Message msg) {
        Bundle payload = msg.getData();
        payload.putInt("event-id", msg.what);
        payload.putInt("result", msg.arg1);
        payload.putInt("arg2", msg.arg2);
        if (msg.obj != null) {
            if (msg.obj instanceof String) {
                payload.putString("obj", (String)msg.obj);
            }
            else if (msg.obj instanceof Integer) {
                payload.putInt("obj", ((Integer)msg.obj).intValue());
            }
            else if (msg.obj instanceof Boolean) {
                payload.putBoolean("obj", ((Boolean)msg.obj).booleanValue());
            }
            else if (msg.obj instanceof Long) {
                payload.putLong("obj", ((Long)msg.obj).longValue());
            }
            else if (msg.obj instanceof int[]) {
                payload.putIntArray("obj", (int [])msg.obj);
            }
            else if (msg.obj instanceof IpcResponse) {
                IpcResponse response = (IpcResponse)msg.obj;
                payload.putInt("account-id", response.getCode());
                if (response.getMessage() != null) {
                    payload.putString("user-id", response.getMessage());
                }
                else if (response.getItems() != null && !response.getItems().isEmpty()) {
                    payload.putStringArrayList("changed-roster", response.getItems());
                }
            }
            else if (msg.obj instanceof ConnectionStatus) {
                if(Z7Logger.isLoggable(Level.FINEST)) { 
                    Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "toString() on obj :" +
                        msg.obj.getClass());
                }
                payload.putString("obj", msg.obj.toString());
            }
        }
        
        return payload;
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void removeKey(String filter) {
        IpcUtils.logIpc("Z7ServiceAdapter", "searchMailRecipient string=" + filter);
        // Same as unregisterKey, but posts message 62.
        Message.obtain(handler, 62, 0, 0, filter).sendToTarget();
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "Search submitted. " + filter);
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void removeById(long id) {
        IpcUtils.logIpc("Z7ServiceAdapter", "saveSearchResult contactId=" + id);
        // Passes the id to the contact manager's saveSearchResult without any account lookup.
        serviceContext.getContactManager().saveSearchResult(id);
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "saveSearchResult.");
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public int startSync(Bundle params) {
        // Asks the sync manager for the connectors of the types chosen by filter, default 1, and
        // returns the no-error code. Filter 0 and any value outside 1 to 4 return the
        // general-failure code; for filter 0 the scope array is only logged.
        IpcUtils.logIpc("Z7ServiceAdapter", "getAvailableConnectors params=" + bundleToString(params));
        int i_status = -1;
        
        final int scope = params.getInt("filter", 1);
        List listToUse = null;
        switch( scope) {
            case 0:
                if(Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ServiceAdapter", "todo - if needed. convert int[] to scope list " + params.getIntArray("scope"));
                }
                break;
            case 1:
                listToUse = connectorTypesAll;
                break;
            case 2:
                listToUse = connectorTypesType5;
                break;
            case 3:
                listToUse = connectorTypesType7;
                break;
            case 4:
                listToUse = connectorTypesType6;
                break;
        }
        if(listToUse == null) {
            if(Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "unsupported scope. " + scope);
            }
            i_status = ResultCode.kStatusErrorGeneralFailure.code();
        } else {
            service.syncManager.getAvailableConnectors(listToUse);
            
            // check for upgrades when there are no accounts yet
            AccountCache ac = serviceContext.getAccountStore();
            // An upgrade check is submitted only when the account store exists and holds no
            // accounts, and its token is not returned.
            if(ac != null && ac.getAccountCount() == 0) {
                taskManager.submitUpgradeCheck(true, false, true, settingsState, statusListener);
            }
            i_status = ResultCode.kStatusNoError.code();
        }
        return i_status;
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public int setSyncEnabled(boolean enabled, boolean update) {
        // Submits an upgrade check with the given flags and returns its token; the first flag is
        // true here, as it is in startSync.
        int token = taskManager.submitUpgradeCheck(true, enabled, update, settingsState, statusListener);
        return token;
    }
    
    /**
     * @see Z7ServiceStub
     */
    @Override
    public int getThreadCount(int accountId, int contentId, int folderId, int id) {        
        // Sends a stored message as a PENDING_ADD task with the id under 10008, 2 under 10007 and
        // content 256 under 10006. contentId and folderId appear only in the log, and the task id
        // is returned.
        IpcUtils.logIpc("Z7ServiceAdapter", "sendMessage accountId=" + accountId + " contentId=" + contentId + " folderId=" + folderId + " messageId=" + id);
        Task sendTask = new Task(TaskType.PENDING_ADD, getAccount(accountId));
        sendTask.setProperty(10008, (int) id);
        sendTask.setProperty(10007, 2);
        sendTask.setProperty(10006, (short) 256);
        
        taskManager.submit(sendTask);
        return sendTask.getTaskId();
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public int getVersion() {
        IpcUtils.logIpc("Z7ServiceAdapter", "upgradeDownload");

        // Queues the download of the next upgrade piece with no account and flags 3;
        // UpgradeResultListener receives the outcome, and the task id is returned.
        final Task downloadTask = new Task(TaskType.DOWNLOAD_NEXT_UPGRADE_PIECE, null);
        downloadTask.setFlags(3);
        downloadTask.setListener(new UpgradeResultListener(this));
        taskManager.submit(downloadTask);
        return downloadTask.getTaskId();
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public int getCountByName(int accountId, String pass) {
        // Sets the new password on the account and persists it before the default login is
        // submitted, then returns the login token. The password is masked in the log.
        IpcUtils.logIpc("Z7ServiceAdapter", "relogin accountId=" + accountId + " password=***");

        final Account2 account = getAccount(accountId);
        
        account.setEncryptedPassword(pass);
        serviceContext.getAccountStore().updateAccount(account);
        
        return taskManager.submitLoginDefault(account);
    }

    @Override
    public int getStatusForId(int accountId) {
        // Marks the account enabled and persists it, then submits the default login and returns
        // its token.
        final Account2 account = getAccount(accountId); 
        account.enabled = true;
        
        serviceContext.getAccountStore().updateAccount(account);
        return taskManager.submitLoginDefault(account);
    }

    @Override
    public void setStatusText(int accountId, String password) {
        // storingPassword is cleared on the in-memory account in every case. Only a non-null
        // password is set and persisted, so with null the store is not updated.
        final Account2 account = getAccount(accountId);
        account.storingPassword = false;
        if ( password != null) {
            account.setEncryptedPassword(password);            
            serviceContext.getAccountStore().updateAccount(account);
        }
    }

    @Override
    public void setNamedFlag(int accountId, String name, boolean flag) {
        // no-op
    }
    
    /**
     * @see Z7ServiceStub
     */
    @Override
    public void selectFolder(int logLevel) {
        IpcUtils.logIpc("Z7ServiceAdapter", "setLogLevel logLevel=" + logLevel);
        UnsharedCommon.setLogLevel(logLevel);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void setAccountFlag(int accountId, int contentId) {
        IpcUtils.logIpc("Z7ServiceAdapter", "cancelContentUpdate accountId=" + accountId + " contentId=" + contentId);
        // Cancels the scheduler's tasks for this account and content id.
        final Account2 account = getAccount(accountId);
        taskManager.cancelTasksFor(account, contentId);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public int getFolderCount(int accountId, int contentId) {
        IpcUtils.logIpc("Z7ServiceAdapter", "checkContentUpdates accountId=" + accountId + " contentId=" + contentId);
        // Suspends the content's sync store, when one exists, before submitting the update check,
        // and returns the submit token.
        final Account2 account = getAccount(accountId);
        SyncMapDataStore ds = account.getDataStore().getSyncStore((short)contentId);
        if(ds != null) {
            ds.setSuspended(true);
        }
        return taskManager.submitCheckForUpdates2(account, (short) contentId, null);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public boolean isConnected() throws RemoteException {
        IpcUtils.logIpc("Z7ServiceAdapter", "isNetworkAvailable()");
        // Throws the shared not-ready RemoteException when there is no connection manager;
        // otherwise it reports isHealthy.
        return getConnectionManager().isHealthy();
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public boolean isRunning() {
        // false until the service has a sync manager, then that manager's isInitialized value.
        boolean result = service.syncManager == null ? false : service.syncManager
            .isInitialized();
        return result;
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public boolean isMsisdnValidationRequired() {
        IpcUtils.logIpc("Z7ServiceAdapter", "isMsisdnValidationRequired()");
        // Reports the connection manager's blocked state, or false before one exists; unlike
        // isConnected, it never throws.
        ConnectionManager connManager = serviceContext.getConnectionController();
        return connManager == null ? false : connManager.isBlocked();
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public boolean isKnownKey(String msisdn) throws RemoteException {
        IpcUtils.logIpc("Z7ServiceAdapter", "validateMSISDN msisdn=" + msisdn);
        // msisdn appears only in the log. The call asks the connection manager to request
        // validation and returns its result.
        return getConnectionManager().requestValidation();
    }
    
    /**
     * @see Z7ServiceStub
     */
    @Override
    public void removeSetting(String msisdn) {
        IpcUtils.logIpc("Z7ServiceAdapter", "setMSISDN msisdn=" + msisdn);
        // Stores the msisdn in the default preferences first, then submits a default profile
        // update.
        final Prefs prefs = UnsharedCommon.getDefaultPrefs();
        prefs.edit().putString("msisdn", msisdn).commit();        
        taskManager.submitDefaultProfileUpdate(null);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public String getStringValue(String filename) {
        IpcUtils.logIpc("Z7ServiceAdapter", "zipLogs file=" + filename);
        LogFileHelper zipper = new LogFileHelper(service);
        // An empty or null filename passes null to archiveLogs; otherwise that file is the archive
        // target.
        File name = TextUtils.isEmpty(filename) ? null : new File(filename);
        return zipper.archiveLogs(name);
    }
    
    /**
     * Resolves an account for clients that may omit the id. Zero or a negative id picks the first
     * account the store iterates, or null when there is none. A positive id goes through
     * getAccount and throws if it is unknown or not ready.
     */
    protected Account2 findAccount(int accountId) {
        IpcUtils.logIpc("Z7ServiceAdapter", "findAccount accountId=" + accountId);
        
        Account2 account = null;
        // not all clients send account id down so using first found account as default
        if(accountId <= 0) {
            if(Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "findAccount, accountId not sent. using first account. TODO default account");                                
            }
            Iterator accounts = serviceContext.getAccountStore().getAccounts().iterator();
            account = accounts.hasNext() ? (Account2) accounts.next() : null;
        } else {
            account = getAccount(accountId);
        }
        
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "findAccount:" +
                accountId + " returned:" + account);
        }
        return account;
    }

    /**
     * Applies a map of preference names to values for one account, or for every account when
     * findAccount yields null. Each value is normalised, saved locally, mapped to a Setting, then
     * written, staged on that content's SettingsOperations, or turned into a service switch. Every
     * touched connector or handler is collected once in changed and submitted as one setting sync
     * at the end.
     */
    @Override
    public void setValues(int accountId, Map changedSettings) throws RemoteException {
        IpcUtils.logIpc("Z7ServiceAdapter", "updateSettings accountId=" + accountId + " changedSettings=" + changedSettings);
        final Account2 account = findAccount(accountId);
        // Called only for its check: it throws when the connection manager is not ready, before
        // any preference is stored.
        getConnectionManager();

        MessageRouter serviceContextHandler = null;
        if (account != null)
            serviceContextHandler = account.getServiceHandler();
        Hashtable settings = new Hashtable();

        Vector changed = new Vector();
        boolean doUpdateIndex = false;
        int dataStoreIndexChanged = -1;
        
        short weekendDays = 0;
        boolean weekendLoaded = false;

        Set<String> prefNames = changedSettings.keySet();
        
        for(String prefName : prefNames) {
            
            Object value = changedSettings.get(prefName);

            // Strings under checkbox_ names become Boolean, and strings under long_ names become
            // Long, which throws NumberFormatException on other text. Integer values become Long,
            // and other types are kept as they are.
            if(value instanceof String) {
                
                if(prefName.contains("checkbox_")) {
                    value  = Boolean.parseBoolean((String) value);
                } else if(prefName.contains("long_")) {
                    if(Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "value for " + prefName + " should be long");
                    }
                    value = Long.parseLong((String) value);
                }
            } else if(value instanceof Integer) {
                // proliferate to settings values as long values
                value = Long.parseLong("" + value);
            }

            // Local storage happens before the setting lookup, so even a name that maps to no
            // Setting is saved locally.
            storePreferenceValue(accountId, prefName, value);

            final Object resolvedValue;
            Setting setting;
            // All weekend checkbox keys map to the single weekend_days setting. The day mask is
            // loaded once per call, from connector content 0, item 0, setting 7, or, when that is
            // unset, from the account preferences with the resource default. Each key then edits
            // that same mask.
            if (PreferenceKeys.WEEKEND_DAY_KEYS.contains(prefName)) {
                 setting = SettingsHelper.getSettingByKey("weekend_days");
                 if (setting == null) {
                     if(Z7Logger.isLoggable(Level.WARNING)) {
                         Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "weekend_days not mapped");
                     }
                     continue;
                 }
                 final Boolean daySelected = (Boolean) value;
                 if (!weekendLoaded) {
                     Object workDaysSetting = account.getServiceConnector((short) 0).getValue(0, 7, true);
                     if (workDaysSetting == null) {
                         final Prefs prefs = Prefs.forAccount(accountId);
                         weekendDays = (short)prefs.getInt("weekend_days", 
                                 serviceContext.getContext().getResources().getInteger(R.integer.settings_push_working_days));
                     } else {
                         weekendDays = ((Short)account.getServiceConnector((short) 0).getValue(0, 7, true)).shortValue();
                     }
                     weekendLoaded = true;
                 }
                 // Sunday is 0x01 and Monday 0x02, up to Saturday 0x40. A selected weekend day
                 // clears its bit and an unselected one sets it, so the mask keeps the non-weekend
                 // days. For example, mask 0x3E with checkbox_weekend_mon true gives 0x3E & 0x7D =
                 // 0x3C.
                 short daybit = 0;
                 if (prefName.equals("checkbox_weekend_mon"))
                     daybit = 0x02;
                 else if (prefName.equals("checkbox_weekend_tue"))
                     daybit = 0x04;
                 else if (prefName.equals("checkbox_weekend_wed"))
                     daybit = 0x08;
                 else if (prefName.equals("checkbox_weekend_thu"))
                     daybit = 0x10;
                 else if (prefName.equals("checkbox_weekend_fri"))
                     daybit = 0x20;
                 else if (prefName.equals("checkbox_weekend_sat"))
                     daybit = 0x40;
                 else if (prefName.equals("checkbox_weekend_sun"))
                     daybit = 0x01;
                 // A null day value throws inside this try, and that key is skipped.
                 try {
                     if (daySelected.booleanValue()) {
                         weekendDays = (short) ((daybit ^ 0x7f) & weekendDays);
                     }
                     else {
                         weekendDays |= daybit;
                     }
                     // Each weekend key stages the mask as it stands after its own edit, so the
                     // last key processed carries every change made in this call.
                     resolvedValue = Short.valueOf(weekendDays);
                 } catch(Exception e) {
                     continue;
                 }
            }
            else {
                // check what and where to update to
                resolvedValue = SettingsHelper.createValue(prefName, String.valueOf(value));
                // createValue converts the text form of the normalised value for the named
                // setting, and names with no Setting are skipped here.
                setting = SettingsHelper.getSettingByKey(prefName);
                if(setting == null) {
                    if(Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "Z7ServiceAdapter", "Unrecognized setting");
                    }
                    continue;
                }
            }

            // The Setting supplies the preference id, content id and item (context) id used by
            // every write, stage or switch below.
            final int preference = setting.getProperty();
            final short content = setting.getContent();
            final int folder = setting.getContext();
            
            // Preference -10001 marks a service on/off switch. Only contents 258 and 257 at item 0
            // are acted on, and only when the wanted state differs from isServiceActive. The
            // handler is queued once for the sync.
            if (serviceContextHandler != null && preference == -10001) {
            	
                if (resolvedValue != null && Boolean.TRUE.equals(resolvedValue) != account.isServiceActive(content)) {
                	 
                    if(content == 258 && folder == 0) {                    	                    	                    	
                        if(resolvedValue.equals(Boolean.TRUE)) { 
                            account.activateService((short) 258, false);
                        } else {
                            account.deactivateService((short) 258, false);
                        }
                        if (!changed.contains(serviceContextHandler)) {
                            changed.addElement(serviceContextHandler);
                        }
                    } else if(content == 257 && folder == 0) {
                         if(resolvedValue.equals(Boolean.TRUE)) { 
                             account.activateService((short) 257, false);
                         } else {
                             account.deactivateService((short) 257, false);
                         }
                         if (!changed.contains(serviceContextHandler)) {
                             changed.addElement(serviceContextHandler);
                         }
                    }
                }
            }
            else {
                // Without a resolved account, the value is staged on every stored account's
                // connector for that content. Each account gets its own deleteOnSync from the
                // lowest bit of its handler's matched request flags.
                if(account == null) {
                    
                    Collection accounts = serviceContext.getAccountStore().getAccounts();
                    Iterator iter = accounts.iterator();
                    Account2 a = null;
                    boolean deleteOnSync = false;
                    while (iter.hasNext()) {
                       a = (Account2)iter.next();
                       SettingsOperations ops = a.getServiceConnector(content);
                       deleteOnSync = (a.getServiceHandler().matchRequest(setting)
                               .getFlags() & 1) != 0;
                       ops.stage(folder, preference, resolvedValue, deleteOnSync);
                       // make sure if gets updated only once
                       if (!changed.contains(ops)) {
                           changed.addElement(ops);
                       }
                    }
                }
                else {
                    SettingsOperations backend = account.getServiceConnector(content);
                    boolean nonsynced = true;
                    // Negative preference ids are written directly and not staged for sync.
                    if (preference < 0) {
                        backend.write(folder, preference, resolvedValue, false);
                        nonsynced = false;
                    }
                    if (nonsynced) {
                        // Lowering the value of content 256, item 0, setting 1 below the current
                        // one records the new value as the data store index, applied after the
                        // sync is submitted. For example, 2000 after 5000 sets the index to 2000,
                        // while a raise changes nothing.
                        if (resolvedValue != null && resolvedValue instanceof Integer && content == 256 && folder == 0 && preference == 1) {
                            Object oldTruncSize = backend.getValue(folder, preference, false);
                            if (oldTruncSize != null && oldTruncSize instanceof Integer) {
                                if (((Integer)resolvedValue).intValue() < ((Integer)oldTruncSize).intValue()) {
                                    doUpdateIndex = true;
                                    dataStoreIndexChanged = ((Integer)resolvedValue).intValue(); 
                                }
                            }
                        }
                        // The lowest bit of the matched request flags decides deleteOnSync for the
                        // staged value.
                        boolean deleteOnSync = (serviceContextHandler.matchRequest(setting)
                                .getFlags() & 1) != 0;
                        backend.stage(folder, preference, resolvedValue, deleteOnSync);
                        if (!changed.contains(backend)) {
                            changed.addElement(backend);
                        }
                    }
                }
            }
            
            // mark handled
            settings.remove(setting);
        }
        // we leave with some pending items that we need to log somehow.
        if (!settings.isEmpty() && Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Pending settings not empty after processing! " + settings.size() + " items left. Dropping them.");
        }
        // One submit covers every connector or handler collected above, and an empty list submits
        // nothing.
        if (changed != null && !changed.isEmpty()) {
            taskManager.submitSettingSync(changed);
        }
        // The index update waits until the sync is queued and needs a resolved account.
        if(doUpdateIndex && account != null) {
            account.setDataStoreIndex(dataStoreIndexChanged);                  
        }
    }
    /**
     * @see Z7ServiceStub
     */
    @Override
    public Z7Preference getPreference(int accountId, Z7Preference tmpl) {
        // Reads one preference of the type named by the template, with the template value as the
        // default. Type 0 returns whatever is stored, or null if absent, and a type outside 0 to 4
        // throws RuntimeException.
        IpcUtils.logIpc("Z7ServiceAdapter", "getPreference accountId=" + accountId + " defaults=" + tmpl);
        final Prefs prefs = getPreferenceStore(accountId);
        final String key = tmpl.getKey();
        final Object def = tmpl.getValue();

        final Z7Preference pref;
        switch(tmpl.getType()) {
            case 0:
                pref = new Z7Preference(key, prefs.getAll().get(key));
                break;
            case 1:
                pref = new Z7Preference(key, prefs.getInt(key, (Integer)def));
                break;
            case 2:
                pref = new Z7Preference(key, prefs.getLong(key, (Long)def));
                break;
            case 3:
                pref = new Z7Preference(key, prefs.getString(key, (String) def));
                break;
            case 4:
                pref = new Z7Preference(key, prefs.getBoolean(key, (Boolean)def));
                break;
            default:
                throw new RuntimeException("setting not handled " + key);
        }
        return pref;
    }
    
    private Prefs getPreferenceStore(int accountId) {
        IpcUtils.logIpc("Z7ServiceAdapter", "getPreferencesFor accountId=" + accountId);
        // Account id 0 selects the default preferences; any other id selects that account's
        // preferences by index.
        final Prefs prefs = (accountId == 0 ? UnsharedCommon.getDefaultPrefs() : UnsharedCommon.getPrefsByIndex(accountId));
        return prefs;
    }
    /**
     * @see Z7ServiceStub
     */
    @Override
    public void setStringSetting(int accountId, String pref) {
        IpcUtils.logIpc("Z7ServiceAdapter", "removePreference accountId=" + accountId + " preference=" + pref);
        // Removes the named key from the chosen preferences and commits; nothing is staged for the
        // server.
        final Prefs prefs = getPreferenceStore(accountId);
        final PrefsEditor edit = prefs.edit();
        edit.remove(pref);
        edit.commit();
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void setPreference(int accountId, Z7Preference pref) throws RemoteException {
        // enc_key goes to setSelectedFolder and is masked in the log. Names known as settings,
        // including the weekend keys, go through setValues and so reach both local storage and the
        // server. Anything else is stored locally by its declared type.
        final String key = pref.getKey();

        // the encryption key is never written to the log
        IpcUtils.logIpc("Z7ServiceAdapter", "setPreference accountId=" + accountId + " pref="
                + ("enc_key".equals(key) ? "***" : pref));
        
        if("enc_key".equals(key)) {
            // encryption key
            serviceContext.setSelectedFolder((String) pref.getValue());
        } else if(isPreferenceKey(key)) {
            
            Map newValues = new HashMap();
            Object value = pref.getValue();
            if(key.contains("checkbox") && value instanceof String) {
                if(Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "value for " + key + " should be boolean");
                }
                value  = Boolean.valueOf(Boolean.parseBoolean((String) value));
            }

            newValues.put(pref.getKey(), pref.getValue());
            setValues(accountId, newValues);
            
        } else {
            storePreference(accountId, pref.getType(), pref.getKey(), pref.getValue());
        }

    }

    /**
     * Types 1 to 4 write int, long, string and boolean. Other types write nothing, yet the empty
     * edit is still committed. A value of the wrong class for its type throws ClassCastException.
     */
    private void storePreference(int accountId, int type, String key, Object value) {
        PrefsEditor prefsEditor = getPreferenceStore(accountId).edit();
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "Setting preference " + key + " with value " + value);
        }

        switch (type) {
            case 1:
                prefsEditor.putInt(key, (Integer) value);
                break;
            case 2:
                prefsEditor.putLong(key, (Long) value);
                break;
            case 3:
                prefsEditor.putString(key, (String) value);
                break;
            case 4:
                prefsEditor.putBoolean(key, (Boolean) value);
                break;
        }
        
        prefsEditor.commit();
    }

    protected boolean isPreferenceKey(String key) {
        // A key counts as a setting when SettingsHelper maps it or when it is one of the weekend
        // day keys.
        return SettingsHelper.getSettingByKey(key) != null || PreferenceKeys.WEEKEND_DAY_KEYS.contains(key);
    }
    
    
    protected void storePreferenceValue(int accountId, String pref, Object value) {
        // The storage type is derived from the value's runtime class through Z7Preference.typeOf.
        storePreference(accountId, Z7Preference.typeOf(value), pref, value);
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public Map getAccountMap(int accountId) {
        // Returns a new HashMap filled from all stored entries, so changes to the returned map
        // never reach the store. Missing preferences give an empty, unmodifiable map.
        IpcUtils.logIpc("Z7ServiceAdapter", "getPreferences accountId=" + accountId);
        final Prefs prefs = getPreferenceStore(accountId);
        Map map;
        if(prefs == null) {
            if(Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Prefs not found for Account - " + accountId);
            }
            map = Collections.emptyMap();
        } else {
            map = new HashMap(prefs.getAll());
        }
        return map;
    }

    @Override
    public boolean hasSetting(String packageName, int uid) {
        IpcUtils.logIpc("Z7ServiceAdapter", "registerThirdPartApp, packageName=" + packageName);
        // Registers the package and uid with ThirdPartAppManager and returns its result.
        return ThirdPartAppManager.getInstance(Z7App.getInstance().getService(), service.connectionRegistry).registerApp(packageName, uid);
    }

    @SneakyThrows
    private Account2 getAccount(int accountId) {
        // an unknown id or an account that is not ready is reported as an exception
        final Account2 account = getAccountManager().getAccount(accountId);
        if(account == null) {
            throw (RemoteException)accountIdNotFoundException.fillInStackTrace();
        }
        if(!account.isReady())
            throw (RemoteException)accountNotInitializedException.fillInStackTrace();
        return account;
    }

    private AccountCache getAccountManager() throws RemoteException {
        AccountCache cache = serviceContext.getAccountStore();
        // A null account store means the service is not yet initialized, reported with the shared
        // exception.
        if(cache == null) {
            throw (RemoteException)serviceNotReadyException.fillInStackTrace();
        }
        return cache;
    }
    

    private ConnectionManager getConnectionManager() throws RemoteException {
        ConnectionManager connManager = serviceContext.getConnectionController();
        // A null connection controller raises the shared connection-manager exception.
        if(connManager == null) {
            throw (RemoteException)connectionManagerNotReadyException.fillInStackTrace();
        }
        return connManager;
    }
    
    
    /**
     * @see Z7ServiceStub
     */
    @Override
    public void setBooleanSetting(int accountId, boolean enabled) {
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "disable push for account " + accountId);
        }

        // Account id 0 is ignored. Otherwise the flag is passed to the account connection's
        // requestConnection.
        if(accountId != 0) {
            final Account2 account = getAccount(accountId);
            account.getConnection().requestConnection(enabled);
        }
    }

    /**
     * @see Z7ServiceStub
     */
    @Override
    public void stopAccount(int accountId) {
        if(Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "enable push for account " + accountId);
        }

        // Account id 0 is ignored. Otherwise the account's connection is started.
        if(accountId != 0) {
            final Account2 account = getAccount(accountId);
            account.getConnection().start();
        }

    }
    
    @Override
    public Map getMapForAccount(int accountId) {
        // The settings map comes straight from the registry's provider for this id.
        return SyncSettingsRegistry.getProvider(accountId).getSettingsMap();
    }  
    
    @Override
    public void clearAccount(int accountId) {
        // Starts a policy download for an EAS account. A ready EAS account is used directly, with
        // no sync context. Otherwise, including when getAccount throws, the pending pair for the
        // id is taken from DataStoreFactory and supplies both the account and the sync context.
        // Without an EAS account or a pending pair, nothing happens.
        EasAccount account = null;
        SyncRequestContext syncContext = null;
        try {
            final Account2 realAccount =  getAccount(accountId);
            if(realAccount instanceof EasAccount) {
                account = (EasAccount)realAccount;
            }
        } catch (Exception e) {
            //Maybe account still in pending, just ignore it
        }
        if(account == null) {
            SyncPair pair = DataStoreFactory.takePending(Integer.valueOf(accountId));
            if (pair != null) {
                account = pair.getStore();
                syncContext = pair.getHandler();
            }
        }
        if(account != null) {  
            DownloadPoliciesTask localTask = new DownloadPoliciesTask(syncContext, account.releaseSyncAdapter(), true);
            localTask.enqueue();
        }
        
    }

    @Override
    public boolean isBusy() throws RemoteException {
        // Reports isConnected of the connection manager, and throws the not-ready exception before
        // one exists.
        return getConnectionManager().isConnected();
    }
}
