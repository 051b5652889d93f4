/*
 * On a click, hides the ContactSearch's no-result view.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

class SearchClickListener implements View.OnClickListener {
  final ContactSearch search;

  SearchClickListener(ContactSearch search) {
    this.search = search;
  }

  public void onClick(View v) {
    search.hideNoResult();
  }
}
