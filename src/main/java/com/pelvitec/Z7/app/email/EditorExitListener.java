/*
 * On a dialog button click, marks the editor as discarded and then finishes it.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class EditorExitListener implements DialogInterface.OnClickListener {
  final EmailEditor editor;
  
  EditorExitListener(EmailEditor editor) {
    this.editor = editor;
  }
  
  public void onClick(DialogInterface dialog, int which) {
    editor.discarded = true;
    editor.finish();
  }
}
