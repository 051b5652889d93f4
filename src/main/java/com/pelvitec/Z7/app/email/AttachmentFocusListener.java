package com.pelvitec.Z7.app.email;

import android.view.View;

/**
 * Moves the focus to the given view whenever the focus of the observed view changes.
 */
class AttachmentFocusListener implements View.OnFocusChangeListener {
  /**
   * Passed in but not read by this listener.
   */
  final AttachmentAdapter attachmentAdapter;
  
  private View focusView;
  
  public AttachmentFocusListener(AttachmentAdapter attachmentAdapter, View focusView) {
    this.attachmentAdapter = attachmentAdapter;
    this.focusView = focusView;
  }
  
  /**
   * Any focus change, gained or lost, moves focus to the target view.
   */
  public void onFocusChange(View v, boolean hasFocus) {
    if(focusView != null) {
      focusView.requestFocus();
    }
  } 
  
}
