package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses a dialog when the clicked view is pressed.
 */
final class DismissOnClickListener implements View.OnClickListener {

    /**
     * The dialog closed by the click. It is given at construction and never changes.
     */
    final Dialog dialog;
    
    /**
     * Creates new instance of this class
     * 
     * @param dialog Dialog that should be dismissed on click
     */
    DismissOnClickListener(Dialog dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) { dialog.dismiss(); }
}
