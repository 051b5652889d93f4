/*
 * Calls stopSearch(false) on the owning listener's ContactSearch when run.
 */
package com.pelvitec.Z7.app.email;

class SearchCancelRunnable implements Runnable {
  final SearchCancelListener owner;
  
  SearchCancelRunnable(SearchCancelListener owner) {
    this.owner = owner;
  }

  public void run() {
    owner.search.stopSearch(false);
  }
}
