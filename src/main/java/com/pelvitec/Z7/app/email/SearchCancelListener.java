/*
 * When a dialog is cancelled, posts a SearchCancelRunnable to the search's timeoutHandler instead
 * of stopping the search directly.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class SearchCancelListener implements DialogInterface.OnCancelListener {
  final ContactSearch search;

  SearchCancelListener(ContactSearch search) {
    this.search = search;
  }

  public void onCancel(DialogInterface dialog) {
    SearchCancelRunnable restoreAction = new SearchCancelRunnable(this);
    // Stop the search on the handler's thread.
    search.timeoutHandler.post(restoreAction);
  }
}
