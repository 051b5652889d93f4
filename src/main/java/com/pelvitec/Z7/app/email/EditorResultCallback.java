/*
 * Receives the remote service once it is available and asks the editor to send through it.
 */
package com.pelvitec.Z7.app.email;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class EditorResultCallback implements RemoteResultCallback {
  final EmailEditor editor;
  
  EditorResultCallback(EmailEditor editor) {
    this.editor = editor;
  }
  
  public void onResult(Object result) {
    // The result must be a Z7RemoteService, or the cast throws.
    applyEditorResult((Z7RemoteService) result);
  }

  public void applyEditorResult(Z7RemoteService remote) {
    editor.sendThrough(remote);
  }
}
