/*
 * Receives the remote service and, for a non-blank query, starts the search when the field is
 * enabled or stops it with false otherwise.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class SearchResultCallback implements RemoteResultCallback {
  final ContactSearch search;
  
  SearchResultCallback(ContactSearch search) {
    this.search = search;
  }

  public void onResult(Object result) {
    applySearch((Z7RemoteService) result);
  }

  public void applySearch(Z7RemoteService remote) {
    // The query is trimmed, so a whitespace-only field does nothing.
    String query = search.searchField.getText().toString().trim();
    if ((query != null) && (query.length() != 0)) {
      if (search.searchField.isEnabled()) {
        search.startSearch(query);
      } else {
        search.stopSearch(false);
      }
    }
  }
}
