package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eassync.SyncRequestContext;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.provisioning.TransportAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory class for creating account structures, plain or EAS, and registry of pending EAS syncs.
 */
public class DataStoreFactory {

    /**
     * Synchronized because registration and removal may happen on different threads.
     */
    private static Map pendingSyncs = Collections.synchronizedMap(new HashMap());

    public static void registerPending(EasAccount store, SyncRequestContext handler) {
        // Keyed by account id; a second registration for the same account replaces the first pair.
        pendingSyncs.put(store.accountId, new SyncPair(store, handler));
    }

    /**
     * Removes the pair on retrieval, so each pending sync can be taken only once; null if none.
     */
    public static SyncPair takePending(Integer key) {
        return (SyncPair) pendingSyncs.remove(key);
    }

    /**
     * Create an account instance with the given parameters.
     * @param accountType type of the account, 8 creates an EasAccount
     * @param clientCore the core storage container
     * @param accountId the accountID of the store being created
     * @param accountName account name string
     */
    public static Account2 createStore(short accountType, ClientCore clientCore, int accountId, String accountName) {
        Account2 store = null;
        if(isEasAccount(accountType)) {
        	store = new EasAccount(clientCore, accountId);
        } else {
        	store = new Account2(clientCore, accountId);
        }
        store.accountName =  accountName;
        // New accounts start connected with status 1 and port -1, meaning no explicit port.
        store.connected = true;
        store.accountStatus = 1;
        store.port = -1;
        return store;
    }

    /**
     * Creates an account from the full set of its values; an account type of 8 creates an EasAccount.
     */
    public static Account2 createStoreWithOptions(ClientCore clientCore, 
    		String recoveryPassword, 
    		int flags2, 
    		int accountId, 
    		boolean syncSent, 
    		boolean serverEchoEnabled, 
    		String userName, 
    		String fullRedirectAddress, 
    		TransportAddress execUrl, 
    		String protocolVersion, 
    		String password, 
    		byte policyKey, 
    		String deviceId, 
    		int accountType,
    		String gal, 
    		long timestamp, 
    		int folderSyncKey,
    		int port, 
    		boolean flags, 
    		boolean accountStatus, 
    		String accountName) {
    	return isEasAccount(accountType)
        	? new EasAccount(clientCore, recoveryPassword, flags2, accountId, syncSent, serverEchoEnabled, 
        			userName, fullRedirectAddress, execUrl, protocolVersion, password, policyKey, 
        			deviceId, accountType, gal, timestamp, folderSyncKey, 
        			port, flags, accountStatus, accountName)
            : new Account2(clientCore, recoveryPassword, flags2, accountId, syncSent, serverEchoEnabled, 
            		userName, fullRedirectAddress, execUrl, protocolVersion, password, policyKey, 
            		deviceId, accountType, gal, timestamp, folderSyncKey, 
            		port, flags, accountStatus, accountName);
    }

    private static boolean isEasAccount(int accountType) {
        // Account type 8 selects the EAS implementation in both factory methods.
        return accountType == 8;
    }
}
