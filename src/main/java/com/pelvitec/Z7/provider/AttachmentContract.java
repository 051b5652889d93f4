package com.pelvitec.Z7.provider;

import android.net.Uri;

/**
 * Attachments provider contract.
 */
public final class AttachmentContract implements AttachmentColumns {

   /** Private constructor. */
   private AttachmentContract() {}
   /**
    * The URI that implements the attachments content provider.
    */

   public static final Uri attachmentsUri = Uri.parse("content://com.pelvitec.provider.email/attachments");

}
