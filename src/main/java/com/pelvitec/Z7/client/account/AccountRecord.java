/*
 * Holds a fixed copy of one account row. Values are read from the cursor's current position, so
 * the record stays usable after the cursor is closed.
 */
package com.pelvitec.Z7.client.account;

import android.database.Cursor;

public class AccountRecord {
    
    public AccountRecord(Cursor cursor) {
        // Missing required columns make getColumnIndexOrThrow throw. status is narrowed to a byte,
        // and status2 becomes true for any non-zero value.
        accountId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
        status = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        status2Flag = cursor.getInt(cursor.getColumnIndexOrThrow("status2")) != 0;
        scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
        // The name column is optional; without it, the name keeps the empty string from its field
        // initializer.
        if (cursor.getColumnIndex("name") != -1) {
            accountName = cursor.getString(cursor.getColumnIndex("name"));
        }
    }

    private String accountName = "";
    
    public int getScope() {
        return scope;
    }

    private final int scope;
    
    public int getAccountId() {
        return accountId;
    }

    private final int accountId;
    
    public byte getStatus() {
        return status;
    }

    private final byte status;
    
    public boolean isStatus2() {
        return status2Flag;
    }

    private final boolean status2Flag;

    public String getName() {
        return accountName;
    }
}
