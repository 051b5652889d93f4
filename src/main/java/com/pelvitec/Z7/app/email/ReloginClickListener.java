/*
 * On a click, sends the typed passcode for one attachment id to the connected service through
 * setNamedFlag. It then marks the relogin activity as started and finishes it.
 */
package com.pelvitec.Z7.app.email;

import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class ReloginClickListener implements View.OnClickListener {
  final ContactSearchReloginActivity activity;
  final TextView textView;
  final int attachmentId;
  final boolean encrypted;
  final CheckBox checkBox;
  
  ReloginClickListener(ContactSearchReloginActivity activity, TextView textView, int attachmentId, boolean encrypted, CheckBox checkBox) {
    this.activity = activity;
    this.textView = textView;
    this.attachmentId = attachmentId;
    this.encrypted = encrypted;
    this.checkBox = checkBox;
  }

  public void onClick(View v) {
    // A null text becomes a null passcode rather than an empty string.
    String passcode = (textView.getText() == null) ? null : textView.getText().toString();
    boolean allNamed = false;
    if (activity.app.isServiceConnected()) {
      try {
        // The last argument is true only when the attachment is encrypted and the check box is
        // checked.
        if ((encrypted) && (checkBox.isChecked())) {
          allNamed = true;
        }
        activity.app.getServiceInterface().setNamedFlag(attachmentId, passcode, allNamed);
      } catch (RemoteException e) {
        if(Z7Logger.isLoggable(Level.SEVERE)) {
          Z7Logger.logThrown(Level.SEVERE, "Z7AppBaseActivity", e.getMessage(), e);
        }
      }
    }
    // These two steps run even when the service is not connected or the remote call threw, so the
    // activity always closes after a click.
    activity.loginStarted = true;
    activity.finish();    
  }
}
