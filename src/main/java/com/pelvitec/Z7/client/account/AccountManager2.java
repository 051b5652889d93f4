/*
 * Turns rows from the accounts content provider into cached ClientAccount objects and fans battery
 * and roaming changes out to them. Queries convert cursor rows into AccountRecords, and toAccounts
 * looks up or creates one ClientAccount per account ID in accountMap, so repeated queries return
 * the same instance for an ID. Each ClientAccount gets this manager as its state listener, and
 * onStateChanged relays those events to the listeners registered through addListener.
 */
package com.pelvitec.Z7.client.account;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.service2.ServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountManager2 implements AccountStateListener {
    /**
     * Shared zero-length arrays: EMPTY_RECORDS is the type template for toArray, and
     * EMPTY_ACCOUNTS is returned when there is nothing to convert.
     */
    private static final AccountRecord[] EMPTY_RECORDS = new AccountRecord[0];

    private static final ClientAccount[] EMPTY_ACCOUNTS = new ClientAccount[0];

    /**
     * Keyed by the boxed account ID. getOrCreateAccount adds entries, and nothing in this class
     * removes them.
     */
    private final HashMap accountMap;

    private final ServiceProvider accountProvider;
    
    private final Context context;

    /**
     * Created by the first addListener call and null until then; onStateChanged and removeListener
     * check for that.
     */
    private ArrayList listeners;
    
    public AccountManager2(Context context, ServiceProvider provider) {
        this.context = context;
        this.accountProvider = provider;
        accountMap = new HashMap();
    }

    /**
     * A null cursor from the provider yields EMPTY_ACCOUNTS. Otherwise rows become records, and
     * records become cached accounts, in cursor order.
     */
    public ClientAccount[] queryAccounts(String query, String... args) {
        List results = queryRecords(context, query, args);
        if (results == null) {
            return EMPTY_ACCOUNTS;
        } else {
            return toAccounts((AccountRecord[]) results.toArray(EMPTY_RECORDS));
        }
    }

    public ClientAccount[] toAccounts(AccountRecord... accounts) {
        ClientAccount[] result;

        if (accounts == null) {
            result = EMPTY_ACCOUNTS;
        } else {
            // The output keeps the input's order and length; duplicate IDs in the input map to the
            // same cached instance.
            result = new ClientAccount[accounts.length];
            int i = 0;
            for (AccountRecord record : accounts) {
                result[i++] = getOrCreateAccount(record.getAccountId());
            }
        }

        return result;
    }
    
    public ClientAccount getAccount(int accountId) {
        ClientAccount account;
        // The provider is checked first, so an ID with no row returns null even if an instance is
        // already cached.
        AccountRecord record = findRecord(accountId, context);

        if (record == null) {
            account = null;
        } else {
            account = getOrCreateAccount(accountId);
        }
        return account;
    }

    /**
     * Gets the ClientAccount instance for a certain ID, creating it if it does
     * not exist.
     * 
     * @param accountId
     *            the ID of the account whose instance to return.
     * @return the requested account.
     */
    private ClientAccount getOrCreateAccount(int accountId) {

        ClientAccount account = (ClientAccount) accountMap
                .get(accountId);

        if (account == null) {
            account = new ClientAccount(accountId,
                                        context,
                                        accountProvider,
                                        this);

            accountMap.put(accountId, account);
        }

        return account;
    }

    public void applyBatteryLow(boolean isLow) {

        // This is the same selection as applyRoaming. Each matching account triggers a connection
        // update only if its stored battery_low state actually changes.
        final String selection = "(scope=1 OR scope=3 OR scope=8 OR scope=2 OR scope=0) AND status!=5";

        for (ClientAccount account : queryAccounts(selection)) {
            account.setBatteryLow(isLow);
        }
    }

    public void applyRoaming(boolean roaming) {
        final String selection = "(scope=1 OR scope=3 OR scope=8 OR scope=2 OR scope=0) AND status!=5";

        for (ClientAccount account : queryAccounts(selection)) {
            account.setRoaming(roaming);
        }
    }
    
    public static AccountRecord findRecord(int accountId, Context context) {
        AccountRecord result;
        // Looks up rows by account_id; when several match, only the first becomes the record.
        Cursor cursor = context.getContentResolver().query(AccountContract.accountsUri, null,
                "account_id = ?", new String[] { String.valueOf(accountId) },
                null);

        if (cursor == null) {
            result = null;
        } else {
            try {
                if (cursor.moveToFirst()) {
                    result = new AccountRecord(cursor);
                } else {
                    result = null;
                }
            } finally {
                // Closed in finally, so the cursor is released even if building the record throws.
                cursor.close();
            }
        }

        return result;
    }

    public static List queryRecords(Context context, String query,
            String... args) {
        List result;
        final Cursor cursor = context.getContentResolver().query(AccountContract.accountsUri,
                null, query, args, null);

        if (cursor == null) {
            result = null;
        } else {
            result = new ArrayList();
            try {
                // moveToNext from the start position visits every row. An empty cursor gives an
                // empty list, which differs from the null returned when the query yields no
                // cursor.
                while (cursor.moveToNext()) {
                    result.add(new AccountRecord(cursor));
                }
            } finally {
                cursor.close();
            }
        } 

        return result;
    }


    @Override
    public void onStateChanged(int accountId, String property) {
        if (this.listeners != null) {       
            // Notifies listeners in registration order and skips null entries.
            for (Object l : this.listeners) {
                AccountStateListener listener = (AccountStateListener)l;
                if (listener != null) {
                    listener.onStateChanged(accountId, property);
                }
            }
        }
            
    }
    
    public void addListener(AccountStateListener listener) {
        if (this.listeners == null) {       
            this.listeners = new ArrayList();
        }   
        // Duplicates, judged by equals, are not added, so each listener is notified once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void removeListener(AccountStateListener listener) {
        if (this.listeners != null) {       
            listeners.remove(listener);
        }       
    }
}
