/*
 * On a dialog choice, reads the address string at the chosen list position and hands it back
 * through ContactSearch.returnEmail.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ContactPickListener implements DialogInterface.OnClickListener {
  final ContactSearch search;

  ContactPickListener(ContactSearch search) {
    this.search = search;
  }

  public void onClick(DialogInterface dialog, int which) {
    String address = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);
    search.returnEmail(address);
  }
}
