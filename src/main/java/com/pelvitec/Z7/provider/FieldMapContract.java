package com.pelvitec.Z7.provider;

import android.net.Uri;

/**
 * FieldMap provider contract.
 */
public final class FieldMapContract implements FieldMapColumns {

   /** Private constructor. */
   private FieldMapContract() {}
   /**
    * The URI that implements the FieldMap content provider.
    */

   public static final Uri fieldMapUri = Uri.parse("content://com.pelvitec.provider.email/fieldmap");

}
