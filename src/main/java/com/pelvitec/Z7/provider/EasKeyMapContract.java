/*
 * Publishes the email provider's easkeymap content URI; its column names are only those of
 * BaseColumns.
 */
package com.pelvitec.Z7.provider;

import android.net.Uri;

/**
 * EasKeyMap provider contract
 */
public final class EasKeyMapContract implements EasKeyMapColumns {

   /** Private constructor. */
   private EasKeyMapContract() {}

   public static final Uri easKeyMapUri = Uri.parse("content://com.pelvitec.provider.email/easkeymap");
}
