/*
 * Callback carrying the account ID and the preference key whose state changed.
 */
package com.pelvitec.Z7.client.account;

public interface AccountStateListener {
    public void onStateChanged(int accountId, String property);
}
