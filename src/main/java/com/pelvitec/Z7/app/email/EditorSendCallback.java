/*
 * Receives the remote service and sets the flag of one message, identified by account, folder and
 * message id, to true.
 */
package com.pelvitec.Z7.app.email;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class EditorSendCallback implements RemoteResultCallback {
  final EmailEditor editor;
  final int accountId;
  final int folderId;
  final long messageId;
  
  EditorSendCallback(EmailEditor editor, int accountId, int folderId, long messageId) {
    this.editor = editor;
    this.accountId = accountId;
    this.folderId = folderId;
    this.messageId = messageId;
  }
  
  public void onResult(Object result) throws RemoteException {
    applyEdit((Z7RemoteService) result);
  }

  public void applyEdit(Z7RemoteService remote) throws RemoteException {
    // Any RemoteException is not caught here and reaches whoever called onResult.
    remote.updateFlag(accountId, folderId, messageId, true);
  }
}
