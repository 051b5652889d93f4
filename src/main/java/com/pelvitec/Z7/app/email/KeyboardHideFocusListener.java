/*
 * Hides the soft keyboard from a view's window whenever that view loses focus.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class KeyboardHideFocusListener implements View.OnFocusChangeListener {

  final ContactSearch search;

  KeyboardHideFocusListener(ContactSearch search) {
    this.search = search;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Gaining focus does nothing; only losing it hides the keyboard.
    if (!hasFocus) {
      InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);      
    }
  }  
}
