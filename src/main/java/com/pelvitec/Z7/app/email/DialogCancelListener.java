/*
 * On a dialog button click, cancels the dialog, so any cancel listener set on it runs.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
  final ContactSearch search;

  DialogCancelListener(ContactSearch search) {
    this.search = search;
  }

  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }
}
