/*
 * Handles the keyboard's search action on the ContactSearch field by hiding the no-result view and
 * collapsing the keyboard.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class SearchActionListener implements TextView.OnEditorActionListener {
  final ContactSearch search;
  
  SearchActionListener(ContactSearch search) {
    this.search = search;
  }

  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    if(actionId == EditorInfo.IME_ACTION_SEARCH) {
      handled = true;
      // An empty field still consumes the action, but nothing else happens.
      if (!TextUtils.isEmpty(search.searchField.getText())) {
        search.hideNoResult();
        // Collapse keyboard.
        InputMethodManager inputManager = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
    }
    // True only for IME_ACTION_SEARCH; other actions fall through to the default handling.
    return handled;
  }
}
