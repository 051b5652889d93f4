/*
 * On a view click, cancels the dialog it was built with rather than dismissing it, so any cancel
 * listener on that dialog runs.
 */
package com.pelvitec.Z7.app.email;

import android.app.Dialog;
import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {

  final ContactSearch search;
  final Dialog dialog;
  
  DialogDismissClickListener(ContactSearch search, Dialog dialog) {
    this.search = search;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.cancel();
  }
}
