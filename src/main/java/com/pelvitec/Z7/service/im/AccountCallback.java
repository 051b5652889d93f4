package com.pelvitec.Z7.service.im;

/**
 * Listener that is notified when an account changes.
 */
public interface AccountCallback {
    /**
     * Invoked when an account changes.
     * 
     * @param accountId Identifies the account.
     */
    public void onAccountChanged(int accountId);
}
