/*
 * Runs on the ContactSearch's handler and reacts to two message codes. Code 51 ends a search by
 * restoring the form and clearing pending timers, and code 50 calls stopSearch(true).
 */
package com.pelvitec.Z7.app.email;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ContactSearchHandler extends Handler {

  final ContactSearch search;
  
  ContactSearchHandler(ContactSearch search) {
    this.search = search;
  }

  @Override
  public void handleMessage(Message message) {
    if(message.what == 51) {
      search.removeDialog(24);
      search.timeoutHandler.removeMessages(51);
      search.accountHelper.unregisterCallback(51, search.timeoutHandler);
      search.searchField.setEnabled(true);
      search.searchButton.setEnabled(true);
      // The no-result view shows only when the result adapter is empty.
      search.noResultView.setVisibility(search.resultList.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);
      // A payload of 50 also opens dialog 11, unless the activity is already finishing.
      if (message.obj != null && ((Integer) message.obj).intValue() == 50
        && !search.isFinishing()) {
       search.showDialog(11);
      }
      if(search.timeoutHandler.hasMessages(50))
      {
        search.timeoutHandler.removeMessages(50);
      }
    }  else if(message.what == 50) {
      search.stopSearch(true);
    }
    super.handleMessage(message);
  }
}
