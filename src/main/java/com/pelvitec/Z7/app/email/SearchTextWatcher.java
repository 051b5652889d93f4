/*
 * Keeps the search button enabled only while the field has text. When the field becomes empty, it
 * clears the search provider's rows and hides the no-result view.
 */
package com.pelvitec.Z7.app.email;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.pelvitec.Z7.provider.SearchContract;

class SearchTextWatcher implements TextWatcher {
  final ContactSearch search;
  
  SearchTextWatcher(ContactSearch search) {
    this.search = search;
  }
  
  public void afterTextChanged(Editable s) {
    boolean searchEnabled = false;
    if (!TextUtils.isEmpty(search.searchField.getText())) {
      searchEnabled = true;
    }
    // Acts only when the enabled state flips, so typing more characters does not delete rows
    // again.
    if (searchEnabled != search.searchButton.isEnabled()) {
      search.searchButton.setEnabled(searchEnabled);
      if(!searchEnabled) {
        // Null selection and arguments delete every row under SearchContract.CONTENT_URI.
        search.getContentResolver().delete(SearchContract.CONTENT_URI, null, null);
        search.noResultView.setVisibility(View.GONE);
      }
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Nothing to do
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Nothing to do
  }
}
