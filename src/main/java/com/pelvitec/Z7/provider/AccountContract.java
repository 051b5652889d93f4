package com.pelvitec.Z7.provider;

import android.net.Uri;

/**
 * Account provider contract.
 */
public final class AccountContract implements AccountColumns {
   /** Private constructor. */
   private AccountContract() {}
   /**
    * The URI that implements the Account content provider.
    */
   public static final Uri accountsUri = Uri.parse("content://com.pelvitec.provider.email/accounts");
}
